package com.garvotra.xml;

import com.garvotra.Settings;
import com.garvotra.common.DataRecord;
import com.garvotra.common.DataSet;

import java.io.File;
import java.io.FileWriter;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Stack;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * An easy-to-use interface for writing XML data to a file.
 * Use this as follows: <br>
 * <ul>
 *   <li>Create an instance of this class.  The constructor
 *       is where you specify the name of the root element to be
 *       written out.</li>
 *   <li>Add new elements to the current end of the XML document.</li>
 *   <li>Add new elements as subelements of any element currently
 *       in the document.</li>
 *   <li>When all xml output has been written out, you must call
 *       <b>close()</b>.  You must not write out any more XML using
 *       that XmlWriter instance following the call to close().</li>
 * </ul>
 * 
 * Please note that this class uses the dom4j JAR to write XML documents.
 * 
 */
public class XmlWriter {
	public static Logger log = Logger.getLogger(XmlWriter.class);
	
	private static String DEFAULT_ROOT = "root";
	private Stack elementStack = new Stack();
	private XMLWriter xmlWriter;	
	private Document document = null;
	
	/**
	 * Constructs a new XmlWriter object that will output a new XML document
	 * to the fileName specified.
	 * 
	 * @param    fileName         - the name of the file you want to create
	 * @param    rootElementName  - the name of the root element for the document
	 */
	public XmlWriter(String fileName, String rootElementName) throws Exception {
		// An edition value of 0 rejects construction before any file is touched.
		if (Settings.getEdition() == 0) {
			throw new IllegalStateException("The XmlWriter is not available in Basic Edition.");
		}

		// This constructor starts a fresh document. The existing file is deleted first, so the
		// append-mode FileWriter below starts from an empty file.
		File xmlFile = new File(fileName);

		// first, we delete it if it already exists
		if (xmlFile.exists()) {
			xmlFile.delete();
		}
		
		// If the delete above fails, append mode adds this document after the old content.
		FileWriter fileWriter = new FileWriter(xmlFile, true);

		// Pretty-printed output with two-space indentation and the platform line separator.
		OutputFormat outputFormat = new OutputFormat("  ", true);
		outputFormat.setIndent("  ");
		outputFormat.setNewlines(true);
		outputFormat.setLineSeparator(System.getProperty("line.separator"));
		
		xmlWriter = new XMLWriter(fileWriter, outputFormat);				

		// create the root element
		if (rootElementName == null) {
			// A null root name falls back to DEFAULT_ROOT.
			rootElementName = DEFAULT_ROOT;
		}
		
		addElement(rootElementName);
	}
	

	/**
	 * Constructs a new XmlWriter object that will append a new XML document
	 * to the fileName specified.
	 * 
	 * @param    fileName         - the name of the file you want to append
	 * @param    rootElementName  - the name of the root element for the document
	 * @param    rootElementText  - the root element text, or null for none
	 */
	public XmlWriter(String fileName, String rootElementName, String rootElementText) throws Exception {
		if (Settings.getEdition() == 0) {
			throw new IllegalStateException("The XmlWriter is not available in Basic Edition.");
		}

		// The existing file is not deleted, so this document is written after whatever the file
		// already holds. A file with an earlier root element will then contain more than one
		// top-level element.
		File xmlFile = new File(fileName);

		FileWriter fileWriter = new FileWriter(xmlFile, true);
		// Default dom4j output format, without the indentation used by the first constructor.
		xmlWriter = new XMLWriter(fileWriter);				

		// create the root element
		if (rootElementName == null) {
			rootElementName = DEFAULT_ROOT;
		}

		addElement(rootElementName, rootElementText);
	}


	/**
	 * Constructs a new XmlWriter object that will append a new XML document
	 * to the fileName specified.
	 * 
	 * @param    fileName         - the name of the file you want to append
	 * @param    rootElementName  - the name of the root element for the document
	 * @param    rootElementText  - the root element text, or null for none
	 * @param    rootElementAttributes  - a set of name/value pairs that are the
	 *                                    root element's attributes
	 */
	public XmlWriter(String fileName, String rootElementName, String rootElementText, Hashtable rootElementAttributes) throws Exception {
		if (Settings.getEdition() == 0) {
			throw new IllegalStateException("The XmlWriter is not available in Basic Edition.");
		}

		// Same append behaviour as the three-argument constructor. The root attributes are applied
		// by addElement.
		File xmlFile = new File(fileName);

		FileWriter fileWriter = new FileWriter(xmlFile, true);
		
		xmlWriter = new XMLWriter(fileWriter);				

		// create the root element
		if (rootElementName == null) {
			rootElementName = DEFAULT_ROOT;
		}

		addElement(rootElementName, rootElementText, rootElementAttributes);
	}

	
	/**
	 * Adds an element with the specified name to the end of the document.
	 * 
	 * @param    elementName    - the name of the element to be appended
	 */
	public Element addElement(String elementName)  throws Exception {	
		// A null parent appends under the root, closing any elements still open below it.
		return this.addElement(null, elementName, null, null);
	}
	
	/**
	 * Adds an element with the specified elementName and elementText
	 * to the end of the document.
	 * 
	 * @param    elementName  - the name of the element
	 * @param    elementText  - the text value of the element
	 */
	public Element addElement(String elementName, String elementText)  throws Exception {
		return this.addElement(null, elementName, elementText, null);
	}
	
	
	/**
	 * Adds an element with the specified elementName and elementText
	 * to the end of the document.
	 * 
	 * @param    elementName  - the name of the element
	 * @param    elementText  - the text value of the element
	 * @param    attributes   - a Hashtable of name, value pairs.
	 */
	public Element addElement(String elementName, String elementText, Hashtable attributes)  
	throws Exception {
		return this.addElement(null, elementName, elementText, attributes);
	}

	
	/**
	 * Adds an element with the specified elementName 
	 * to the end of the document.
	 * 
	 * @param    elementName  - the name of the element
	 * @param    attributes   - a Hashtable of name, value pairs.
	 */
	public Element addElement(String elementName, Hashtable attributes)  
	throws Exception {
		return this.addElement(null, elementName, null, attributes);
	}
	
	
	/**
	 * Adds an element with the specified elementName to the end of the
	 * document.  The element is appended to the end of the specified parent element.
	 * 
	 * @param    elementToAppendTo  - the parent of the element you want to append
	 * @param    elementName        - the name of the element
	 * @throws   Exception - if the parent element does not exist in the document
	 */
	public Element addElement(Element elementToAppendTo, String elementName)  
	throws Exception {		
		return this.addElement(elementToAppendTo, elementName, null, null);
	}

	/**
	 * Adds an element with the specified elementName to the end of the
	 * document.  The element is appended to the end of the specified parent element.
	 * 
	 * @param    elementToAppendTo  - the parent of the element you want to append
	 * @param    elementName        - the name of the element
	 * @param    elementText        - the text value of the element
	 * @throws   Exception - if the parent element does not exist in the document
	 */
	public Element addElement(Element elementToAppendTo, String elementName, String elementText)  
	throws Exception {		
		return this.addElement(elementToAppendTo, elementName, elementText, null);
	}


	/**
	 * Adds an element with the specified elementName to the end of the
	 * document.  The element is appended to the end of the specified parent element.
	 * 
	 * @param    elementToAppendTo  - the parent of the element you want to append
	 * @param    elementName        - the name of the element
	 * @param    elementText        - the text value of the element
	 * @param    attributes   - a Hashtable of name, value pairs.
	 * @throws   Exception - if the parent element does not exist in the document
	 */
	public Element addElement(Element elementToAppendTo, String elementName, String elementText, Hashtable attributes)  
	throws Exception {
		// Spaces in the name become underscores, so "first name" is written as first_name. A null
		// name throws NullPointerException here, before anything is written.
		elementName = elementName.replaceAll(" ", "_");

		if (document == null) {			
			document = DocumentHelper.createDocument();
		}
		
		// dom4j needs the new element to be added online to a document
		Element newElement = document.addElement(elementName);

		if (attributes != null) {
			// Hashtable iteration order is unspecified, so attribute order in the output can
			// differ from insertion order. Keys and values must be Strings, or the casts throw
			// ClassCastException.
			for (Iterator it = attributes.keySet().iterator(); it.hasNext(); ) {
				String name = (String)it.next();
				String value = (String)attributes.get(name);
				newElement.addAttribute(name, value);
			}
		}

		add(elementToAppendTo, newElement, elementText);

		// clear the document content and rollback child relationships
		document.clearContent();

		return newElement;
	}

	
	/**
	 * Adds an element with the specified elementName, and then adds all
	 * subElements as sub-elements of the main elementName.
	 * 
	 * @param   mainElementName  - the name of the main element to add
	 * @param   subElements  - a Hashtable of subelement tag, text pairs
	 */	
	public Element addElements(String mainElementName, Hashtable subElements) throws Exception {
		return addElements(null, mainElementName, null, null, subElements);
	}

	/**
	 * Adds an element with the specified elementName, and then adds all
	 * subElements as sub-elements of the main elementName.
	 * 
	 * @param   elementToAppendTo  - the parent of the element you want to append
	 * @param   mainElementName  - the name of the main element to add
	 * @param   subElements  - a Hashtable of subelement tag, text pairs
	 */	
	public Element addElements(Element elementToAppendTo, String mainElementName, Hashtable subElements) 
	throws Exception {
		return addElements(elementToAppendTo, mainElementName, null, null, subElements);
	}
	
	
	/**
	 * Adds an element with the specified elementName and elementText, 
	 * and then adds all subElements as sub-elements of the main elementName.
	 * 
	 * @param   mainElementName    - the name of the main element to add
	 * @param   mainElementText    - the text for the main element
	 * @param   subElements  - a Hashtable of subelement tag, text pairs
	 */	
	public Element addElements(String mainElementName, 
			                   String mainElementText, 
			                   Hashtable subElements) 
	throws Exception {
		return addElements(null, mainElementName, mainElementText, null, subElements);		
	}	


	/**
	 * Adds an element with the specified elementName and elementText, 
	 * and then adds all subElements as sub-elements of the main elementName.
	 * 
	 * @param   elementToAppendTo  - the parent of the element you want to append
	 * @param   mainElementName    - the name of the main element to add
	 * @param   mainElementText    - the text for the main element
	 * @param   subElements  - a Hashtable of subelement tag, text pairs
	 */	
	public Element addElements(Element elementToAppendTo,
			                   String mainElementName, 
			                   String mainElementText, 
			                   Hashtable subElements) 
	throws Exception {
		return addElements(elementToAppendTo, mainElementName, mainElementText, null, subElements);
	}	

	/**
	 * Adds an element with the specified elementName and elementText, 
	 * and then adds all subElements as sub-elements of the main elementName.
	 * 
	 * @param   elementName        - the name of the main element to add
	 * @param   elementText        - the text for the main element
	 * @param   elementAttributes  - a Hashtable of name/value pairs containing
	 *                               attributes for the main element
	 * @param   subElements  - a Hashtable of subelement tag, text pairs
	 */	
	public Element addElements(String elementName, 
			                   String elementText, 
			                   Hashtable elementAttributes,
			                   Hashtable subElements) 
	throws Exception {
		return this.addElements(null, elementName, elementText, elementAttributes, subElements);
	}	


	
	/**
	 * Adds an element with the specified elementName and elementText, 
	 * and then adds all subElements as sub-elements of the main elementName.
	 * 
	 * @param   elementToAppendTo  - the parent of the element you want to append
	 * @param   mainElementName    - the name of the main element to add
	 * @param   mainElementText    - the text for the main element
	 * @param   mainElementAttributes - a Hashtable of name/value pairs containing
	 *                                  attributes for the main element
	 * @param   subElements  - a Hashtable of subelement tag, text pairs
	 */	
	public Element addElements(Element elementToAppendTo,
			                   String mainElementName, 
			                   String mainElementText, 
			                   Hashtable mainElementAttributes,
			                   Hashtable subElements) 
	throws Exception {
		// first, add the main node
		Element mainElement = addElement(elementToAppendTo, mainElementName, mainElementText, mainElementAttributes);		
				
		if (subElements != null) {
			// Each sub-element names mainElement as its parent. Adding one therefore closes the
			// previous sub-element first, so all of them end up as siblings inside mainElement.
			// Their order follows Hashtable iteration, not insertion. A null subElements writes
			// only the main element.
			for (Iterator it = subElements.keySet().iterator(); it.hasNext(); ) {
				String name = (String)it.next();
				String value = (String)subElements.get(name);
				this.addElement(mainElement, name, value);
			}
		}		
		
		return mainElement;
	}	


	/**
	 * Adds one element for each record in the DataSet.  All elements will
	 * be sub-elements of the element specified by the 
	 * mainNodeName parameter.  This method is most useful when your
	 * DataSet contains a single column of data.
	 *    
	 * @param   mainNodeName  - the containing element tag name, as String
     * @param   dataSet       - a DataSet 
	 */
	public void addElements(String mainNodeName, DataSet dataSet) throws Exception {	
		// One call per record, each with no parent, so every record's element is written directly
		// under the root. An empty DataSet writes nothing.
		for (Iterator it = dataSet.getDataRecordIterator(); it.hasNext(); ) {
			DataRecord record = (DataRecord)it.next();

			addElements(mainNodeName, record);
		}
	}
	

	/**
	 * Adds one element for each record in the DataSet.  All elements will
	 * be sub-elements of the element specified by the 
	 * mainNodeName parameter.  This method is most useful when your
	 * DataSet contains a single column of data.
	 *    
	 * @param   mainNodeName  - the containing element tag name, as String
	 * @param   mainNodeText  - the text for the node 
     * @param   dataSet       - a DataSet 
	 */
	public void addElements(String mainNodeName, 
			                String mainNodeText, 
			                DataSet dataSet) throws Exception {	
		// Same per-record loop; every record's element gets the same mainNodeText.
		for (Iterator it = dataSet.getDataRecordIterator(); it.hasNext(); ) {
			DataRecord record = (DataRecord)it.next();

			addElements(mainNodeName, mainNodeText, record);
		}
	}
	

	/**
	 * Adds one element for each record in the DataSet.  All elements will
	 * be sub-elements of the element specified by the 
	 * mainNodeName parameter.  This method is most useful when your
	 * DataSet contains a single column of data.
	 *    
	 * @param   mainNodeName  - the containing element tag name, as String
	 * @param   mainNodeText  - the text for the node 
	 * @param   mainNodeAttributeNames - a Hashtable of name/value pairs for
	 *                                   the element's attributes
     * @param   dataSet       - a DataSet 
	 */
	public void addElements(String mainNodeName, 
			                String mainNodeText,
			                Hashtable mainNodeAttributeNames,
			                DataSet dataSet) throws Exception {	
		// Same per-record loop; the same attribute table is applied to every record's element.
		for (Iterator it = dataSet.getDataRecordIterator(); it.hasNext(); ) {
			DataRecord record = (DataRecord)it.next();

			addElements(mainNodeName, mainNodeText, mainNodeAttributeNames, record);
		}
	}
	
	
	/**
	 * Outputs the XML document to the open file.
	 *
	 * @param   parent      - the parent element, or null to add to the end of the document
	 * @param   element     - the Element object
	 * @param   elementText - the text for the element, or null for none
	 */
	private void add(Element parent, Element element, String elementText) throws Exception {		
		// elementStack holds the elements whose open tag has been written and whose close tag has
		// not. An element can only be a parent while it is still open. Once a sibling or ancestor
		// has closed it, it is gone from the stack and this check throws.
		if (parent != null) {
			if (!elementStack.contains(parent)) {
				throw new Exception("The parent element could not be found.");
			}

			// Closes every element opened after the parent, so the new element lands as the
			// parent's next child. The contains check above guarantees this loop stops at the
			// parent and never empties the stack.
			while (parent != (Element)elementStack.peek()) {
				this.doEndTag();
			}
		}
		else {
			// With no parent, everything above the root is closed, so the new element becomes a
			// direct child of the root. On the first call the stack is empty and the element
			// pushed below becomes the root itself.
			if (!elementStack.isEmpty()) {				
				// Identity comparison against the bottom of the stack; the root always stays open
				// here.
				while (elementStack.peek() != elementStack.firstElement()) {
					this.doEndTag();			
				}			
			}
		}

		elementStack.push(element);

		xmlWriter.writeOpen(element);
		// Text follows the open tag directly with no newline, so whitespace is not added to the
		// text value. Elements without text get a newline so their children start on a fresh line.
		if (elementText != null) {
			xmlWriter.write(elementText);
			xmlWriter.flush();
		}
		else {
			xmlWriter.println();
			xmlWriter.flush();
		}
	}


	/**
	 * Outputs the ending tag for the last occuring element.
	 */
	private void doEndTag() throws Exception {
		// Callers only reach this with a non-empty stack; popping an empty Stack throws
		// EmptyStackException.
		Element element = (Element)elementStack.pop();

		xmlWriter.writeClose(element);
		xmlWriter.println();
		xmlWriter.flush();
	}
	

	/**
	 * Flushes the output stream and then closes the file.
	 * This method handles writing ending tags for any unclosed tags.
	 */
	public void close() throws Exception {		
		// Closes all open elements, the root last, so the file ends with well-formed closing tags.
		// Nothing may be written after this because the writer is closed.
		while (!elementStack.isEmpty()) {		
			this.doEndTag();			
		}			
		
		xmlWriter.close();
	}
	
}
