package com.garvotra.datamanager;

import java.util.ArrayList;
import java.util.List;

public class FormatFilter implements DataFilter {
    List<DataFormatter> formatters;

    public FormatFilter(Schemas schemas) {
        this.formatters = new ArrayList<DataFormatter>();
    }

    public void addDataFormatter(DataFormatter formatter) {

    }

    public boolean run(RootNode root) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
