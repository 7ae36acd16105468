# Imported ("import ss_init") before every Python script; see com.garvotra.scraper.ScriptContext.
# Makes the classes that Interpreted Java scripts can name without qualification (the packages
# com.garvotra.common, com.garvotra.csv and com.garvotra.xml) known to the Python script as well.
import __main__

from com.garvotra.common import DataRecord, DataSet, HTTPParameter, HTTPHeader
from com.garvotra.csv import CsvWriter
from com.garvotra.xml import XmlWriter

for _name in ('DataRecord', 'DataSet', 'HTTPParameter', 'HTTPHeader', 'CsvWriter', 'XmlWriter'):
    setattr(__main__, _name, globals()[_name])
del _name
