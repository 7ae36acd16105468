package com.garvotra.bsf.engines.jython;

import com.garvotra.util.General;

import java.io.File;
import java.util.Vector;

import org.apache.bsf.BSFDeclaredBean;
import org.apache.bsf.BSFException;
import org.apache.bsf.BSFManager;
import org.apache.bsf.util.BSFEngineImpl;
import org.apache.log4j.Category;
import org.python.core.Py;
import org.python.core.PyException;
import org.python.core.PyObject;
import org.python.core.PyString;
import org.python.core.PySystemState;
import org.python.util.PythonInterpreter;

/**
 * BSF engine for Python scripts, run by Jython. Registered under the keyword "jython" (see
 * Script). Each engine has its own interpreter and its own Python system state, so modules such
 * as ss_init are imported afresh for every script run.
 * <P>
 * The folder WORKING_DIR/resource/python is put on the Python path; it holds the ss_init module
 * that is imported before every Python script.
 */
public class JythonEngine extends BSFEngineImpl {

    public static Category log = Category.getInstance(JythonEngine.class.getName());

    /**
     * Folder (relative to the working directory) holding the Python modules shipped with the program.
     */
    public static final String PYTHON_RESOURCE_FOLDER = "resource" + File.separator + "python";

    private PythonInterpreter interp = null;

    /**
     * Creates the interpreter and hands it the beans declared so far.
     */
    public void initialize(BSFManager mgr, String lang, Vector declaredBeans) throws BSFException {
        super.initialize(mgr, lang, declaredBeans);
        try {
            PySystemState systemState = new PySystemState();
            systemState.path.append(new PyString(new File(General.WORKING_DIR + PYTHON_RESOURCE_FOLDER).getAbsolutePath()));
            interp = new PythonInterpreter(null, systemState);
        } catch (Throwable t) {
            throw new BSFException(BSFException.REASON_OTHER_ERROR, "Unable to start the Python interpreter: " + t.getMessage(), t);
        }
        for (int i = 0; i < declaredBeans.size(); i++) {
            declareBean((BSFDeclaredBean) declaredBeans.elementAt(i));
        }
    }

    /**
     * Runs a script; the source argument is only used for messages.
     */
    public void exec(String source, int lineNo, int columnNo, Object script) throws BSFException {
        try {
            interp.exec(script.toString());
        } catch (PyException pe) {
            throw executionError(pe);
        }
    }

    /**
     * Evaluates an expression and returns its value as a Java object.
     */
    public Object eval(String source, int lineNo, int columnNo, Object expr) throws BSFException {
        try {
            return toJava(interp.eval(expr.toString()));
        } catch (PyException pe) {
            throw executionError(pe);
        }
    }

    /**
     * Calls a method of a Python object, or a global function when the object is null.
     */
    public Object call(Object object, String method, Object[] args) throws BSFException {
        try {
            PyObject function;
            if (object == null) {
                function = interp.get(method);
            } else {
                function = Py.java2py(object).__getattr__(method);
            }
            if (function == null) {
                throw new BSFException(BSFException.REASON_INVALID_ARGUMENT, "No function named \"" + method + "\".");
            }
            PyObject[] pyArgs = new PyObject[args == null ? 0 : args.length];
            for (int i = 0; i < pyArgs.length; i++) {
                pyArgs[i] = Py.java2py(args[i]);
            }
            return toJava(function.__call__(pyArgs));
        } catch (PyException pe) {
            throw executionError(pe);
        }
    }

    public void declareBean(BSFDeclaredBean bean) throws BSFException {
        interp.set(bean.name, bean.bean);
    }

    public void undeclareBean(BSFDeclaredBean bean) throws BSFException {
        try {
            interp.getLocals().__delitem__(bean.name);
        } catch (PyException pe) {
            // The name was not (or no longer) set.
        }
    }

    public void terminate() {
        if (interp != null) {
            interp.cleanup();
        }
    }

    private Object toJava(PyObject result) {
        if (result == null || result == Py.None) {
            return null;
        }
        return result.__tojava__(Object.class);
    }

    private BSFException executionError(PyException pe) {
        return new BSFException(BSFException.REASON_EXECUTION_ERROR, "Python error: " + pe.toString(), pe);
    }
}
