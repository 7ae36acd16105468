/*
 * Reads a completion XML document into what a completion provider needs: the environment element
 * sets parameter delimiters and the trigger character, keyword elements of type "function" become
 * FunctionCompletion objects grouped by owner prefix, and macro elements become static code
 * templates. Construct with the provider, call parseXmlFile, then read the getters; until then the
 * trigger is null and the map holds only the empty "defaultCompletions" list. Parse and I/O errors
 * are printed and leave whatever was collected so far.
 */
package com.garvotra.view.languagesupport;

import com.garvotra.Settings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.fife.ui.autocomplete.Completion;
import org.fife.ui.autocomplete.CompletionProvider;
import org.fife.ui.autocomplete.FunctionCompletion;
import org.fife.ui.autocomplete.ParameterizedCompletion;
import org.fife.ui.rsyntaxtextarea.templates.CodeTemplate;
import org.fife.ui.rsyntaxtextarea.templates.StaticCodeTemplate;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class XmlCodeCompletionParser {

    /**
     * Keys are the owner part of a function name plus a trailing ".", so "Foo.bar" is filed under
     * "Foo.", matching the text the provider looks up after the trigger.
     */
    private Map<String, List<Completion>> completions;

    private List<CodeTemplate> macros;

    private Document dom;

    private String triggerChar;

    CompletionProvider prov;

    int version;

    private static final String docUrl = "http://docs.example/API/";

    public XmlCodeCompletionParser(CompletionProvider prov) {
        this.prov = prov;
        this.completions = new HashMap<String, List<Completion>>();
        this.macros = new ArrayList<CodeTemplate>();
        completions.put("defaultCompletions", new ArrayList<Completion>());
    }

    public Map<String, List<Completion>> getCodeCompletions() {
        return this.completions;
    }

    public List<CodeTemplate> getMacros() {
        return this.macros;
    }

    public void parseXmlFile(String file) {

        // get a factory
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

        // Features are set on the factory before newDocumentBuilder, because a builder takes its
        // configuration from the factory when it is created.
        try {

            // don't resolve external entities or DTDs
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

            // get a new instance of parser
            DocumentBuilder db = dbf.newDocumentBuilder();

            // parse the XML-File
            dom = db.parse(file);
            Element docEle = dom.getDocumentElement();
            // Only the first environment element in document order is read, and it is read before
            // any keyword or macro.
            parseEnvironment(docEle.getElementsByTagName("environment").item(0));

            // getElementsByTagName searches all descendants, so keyword and macro elements are
            // found at any depth, in document order.
            NodeList nlKeyword = docEle.getElementsByTagName("keyword");

            for (int i = 0; i < nlKeyword.getLength(); i++) {
                Node n = nlKeyword.item(i);
                parseNode(n);
            }

            NodeList nlMacro = docEle.getElementsByTagName("macro");
            for (int i = 0; i < nlMacro.getLength(); i++) {
                Node n = nlMacro.item(i);
                parseMacro((Element) n);
            }

        } catch (ParserConfigurationException pce) {
            pce.printStackTrace();
        } catch (SAXException se) {
            se.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }

    }

    private void parseNode(Node n) {
        NamedNodeMap attr = n.getAttributes();
        // Keywords of any other type are skipped; a keyword with no type attribute makes
        // getNamedItem return null and throws NullPointerException, which parseXmlFile does not
        // catch.
        String type = attr.getNamedItem("type").getTextContent();
        if (type.equals("function")) {
            parseFunction((Element) n);
        }
    }

    public String getTriggerChar() {
        return this.triggerChar;
    }

    private void parseEnvironment(Node n) {
        NamedNodeMap attr = n.getAttributes();
        // Only the first character of paramStartChar and paramEndChar is kept, while
        // paramSeparator is used whole; an empty value makes charAt(0) throw.
        char paramStart = attr.getNamedItem("paramStartChar").getTextContent().charAt(0);
        char paramEnd = attr.getNamedItem("paramEndChar").getTextContent().charAt(0);
        String paramSeparator = attr.getNamedItem("paramSeparator").getTextContent();
        attr.getNamedItem("terminal").getTextContent();
        this.triggerChar = attr.getNamedItem("triggerChar").getTextContent();
        prov.setParameterizedCompletionParams(paramStart, paramSeparator, paramEnd);
    }

    private void parseFunction(Element n) {
        NamedNodeMap attr = n.getAttributes();

        // Get basic information about the function
        String name = attr.getNamedItem("name").getTextContent();
        String returnType = attr.getNamedItem("returnType").getTextContent();
        // With getVersionAsInt, a "professional" function (1) is kept when Settings.getEdition()
        // returns 1 or 2 and dropped when it returns 0.
        int version = getVersionAsInt(attr.getNamedItem("version").getTextContent());

        // Don't add functions which are for editions higher than ours
        if (version > Settings.getEdition()) {
            return;
        }

        // Only names with exactly one dot are kept: "Foo.bar" gives owner "Foo" and completion
        // "bar", while "bar", "a.b.c" and "Foo." (split drops the trailing empty part) are
        // ignored.
        String nameParts[] = name.split("\\.");
        if (nameParts.length != 2) {
            return;
        }

        // Create the basic Completion object
        FunctionCompletion fc = new FunctionCompletion(prov, nameParts[1], returnType);
        // The completion enters its owner's list before its other attributes are read, so an
        // exception later in this method leaves a partly filled completion in the map.
        String keyName = nameParts[0] + ".";
        List<Completion> methodCompletions = this.completions.get(keyName);
        if (methodCompletions == null) {
            methodCompletions = new ArrayList<Completion>();
            this.completions.put(keyName, methodCompletions);
        }
        methodCompletions.add(fc);

        // Add the definedIn element
        String definedIn = attr.getNamedItem("definedIn").getTextContent();
        definedIn = "<a href=\"" + docUrl + definedIn + "\">" + docUrl + definedIn + "</a>";
        fc.setDefinedIn(definedIn);

        // Add return value description element
        String returnValDesc = n.getElementsByTagName("returnValDesc").item(0).getTextContent();
        fc.setReturnValueDescription(returnValDesc);

        // Add the parameters
        Element params = (Element) n.getElementsByTagName("params").item(0);

        // Get all the individual parameter elements
        NodeList paramElements = params.getElementsByTagName("param");

        // Generate the list to remember the param objects
        ArrayList paramList = new ArrayList();

        // Loop through each parameter
        for (int i = 0; i < paramElements.getLength(); i++) {
            Element paramNode = (Element) paramElements.item(i);

            // Get the attributes for the parameter
            NamedNodeMap paramAttr = paramNode.getAttributes();

            // Get the type and name
            String paramType = paramAttr.getNamedItem("type").getTextContent();
            String paramName = paramAttr.getNamedItem("name").getTextContent();

            // Get the description
            String paramDesc = paramNode.getElementsByTagName("desc").item(0).getTextContent();

            // Make the parameter object and remember it
            ParameterizedCompletion.Parameter p = new ParameterizedCompletion.Parameter(paramType, paramName);
            p.setDescription(paramDesc);
            paramList.add(p);
        }
        fc.setParams(paramList);

        // Add the description
        String desc = n.getElementsByTagName("desc").item(0).getTextContent();
        fc.setShortDescription(desc);

    }

    /**
     * Any other string, including a different case such as "Enterprise", maps to 0, so such
     * functions pass the filter whenever the edition is 0 or more.
     */
    private int getVersionAsInt(String version) {
        if (version.equals("enterprise")) {
            return 2;
        } else if (version.equals("professional")) {
            return 1;
        }

        return 0;
    }

    private void parseMacro(Element n) {
        NamedNodeMap attr = n.getAttributes();
        String name = attr.getNamedItem("name").getTextContent();
        String start = ((Element) n.getElementsByTagName("start").item(0)).getTextContent();
        String end = ((Element) n.getElementsByTagName("end").item(0)).getTextContent();

        // The XML may hold the two-character sequences backslash-n, backslash-t and backslash-r;
        // each becomes the real newline, tab or carriage return, the pattern "\\\\n" matching one
        // backslash then n.
        start = start.replaceAll("\\\\n", "\n");
        end = end.replaceAll("\\\\n", "\n");

        start = start.replaceAll("\\\\t", "\t");
        end = end.replaceAll("\\\\t", "\t");

        start = start.replaceAll("\\\\r", "\r");
        end = end.replaceAll("\\\\r", "\r");

        StaticCodeTemplate template = new StaticCodeTemplate(name, start, end);

        this.macros.add(template);
    }

}
