/*
 * Stand-in for the jargs command-line option parser (jargs.gnu.CmdLineParser), which no Maven
 * Central coordinate serves. Written from its callers (ControllerMain.main): string and boolean
 * options with a short form (-s NAME, -sNAME, -e) and a long form (--run-script NAME,
 * --run-script=NAME, --start-server); several short boolean options may be grouped (-ei).
 * Arguments that are not options are skipped; "--" ends option parsing.
 */
package jargs.gnu;

import java.util.HashMap;
import java.util.Map;

public class CmdLineParser
{
    /**
     * Thrown by parse when the arguments are not well formed.
     */
    public static abstract class OptionException extends Exception
    {
        OptionException(String msg)
        {
            super(msg);
        }
    }

    /**
     * An argument that looks like an option but is not one that was added.
     */
    public static class UnknownOptionException extends OptionException
    {
        UnknownOptionException(String optionName)
        {
            super("Unknown option '" + optionName + "'");
        }
    }

    /**
     * An option that takes a value was given without one, or a boolean option was given a value.
     */
    public static class IllegalOptionValueException extends OptionException
    {
        IllegalOptionValueException(Option option, String value)
        {
            super("Illegal value '" + value + "' for option " + option.describe());
        }
    }

    /**
     * One option: a short form (a single character, used as -c) and a long form (used as --name).
     */
    public static abstract class Option
    {
        private final String shortForm;
        private final String longForm;
        private final boolean wantsValue;

        protected Option(char shortForm, String longForm, boolean wantsValue)
        {
            this.shortForm = String.valueOf(shortForm);
            this.longForm = longForm;
            this.wantsValue = wantsValue;
        }

        public String shortForm()
        {
            return shortForm;
        }

        public String longForm()
        {
            return longForm;
        }

        public boolean wantsValue()
        {
            return wantsValue;
        }

        String describe()
        {
            return "-" + shortForm + "/--" + longForm;
        }

        /**
         * Turns the text given on the command line into the option's value.
         */
        protected abstract Object parseValue(String arg) throws IllegalOptionValueException;

        public static class BooleanOption extends Option
        {
            public BooleanOption(char shortForm, String longForm)
            {
                super(shortForm, longForm, false);
            }

            protected Object parseValue(String arg)
            {
                return Boolean.TRUE;
            }
        }

        public static class StringOption extends Option
        {
            public StringOption(char shortForm, String longForm)
            {
                super(shortForm, longForm, true);
            }

            protected Object parseValue(String arg)
            {
                return arg;
            }
        }
    }

    private final Map<String, Option> options = new HashMap<String, Option>();
    private final Map<Option, Object> values = new HashMap<Option, Object>();

    /**
     * Adds an option; it is recognised as -shortForm and as --longForm.
     */
    public Option addOption(Option opt)
    {
        options.put("-" + opt.shortForm(), opt);
        options.put("--" + opt.longForm(), opt);
        return opt;
    }

    public Option addStringOption(char shortForm, String longForm)
    {
        return addOption(new Option.StringOption(shortForm, longForm));
    }

    public Option addBooleanOption(char shortForm, String longForm)
    {
        return addOption(new Option.BooleanOption(shortForm, longForm));
    }

    /**
     * Returns the value given for the option (a String for string options, Boolean.TRUE for
     * boolean options that were given), or null when the option was not on the command line.
     */
    public Object getOptionValue(Option o)
    {
        return values.get(o);
    }

    /**
     * Parses the command line; the values are then read with getOptionValue.
     */
    public void parse(String[] argv) throws OptionException
    {
        values.clear();

        int i = 0;
        while (i < argv.length) {
            String arg = argv[i];
            i++;

            if (arg.equals("--")) {
                // Everything after "--" is a plain argument.
                break;
            }
            else if (arg.startsWith("--")) {
                String name = arg;
                String inlineValue = null;
                int eq = arg.indexOf('=');
                if (eq != -1) {
                    name = arg.substring(0, eq);
                    inlineValue = arg.substring(eq + 1);
                }
                Option opt = options.get(name);
                if (opt == null) {
                    throw new UnknownOptionException(arg);
                }
                if (opt.wantsValue()) {
                    if (inlineValue == null) {
                        if (i >= argv.length) {
                            throw new IllegalOptionValueException(opt, "");
                        }
                        inlineValue = argv[i];
                        i++;
                    }
                    values.put(opt, opt.parseValue(inlineValue));
                }
                else {
                    if (inlineValue != null) {
                        throw new IllegalOptionValueException(opt, inlineValue);
                    }
                    values.put(opt, opt.parseValue(null));
                }
            }
            else if (arg.startsWith("-") && arg.length() > 1) {
                // One short option with its value (-s NAME or -sNAME), or grouped booleans (-ei).
                for (int pos = 1; pos < arg.length(); pos++) {
                    String name = "-" + arg.charAt(pos);
                    Option opt = options.get(name);
                    if (opt == null) {
                        throw new UnknownOptionException(pos == 1 ? arg : name);
                    }
                    if (opt.wantsValue()) {
                        String value;
                        if (pos + 1 < arg.length()) {
                            value = arg.substring(pos + 1);
                        }
                        else {
                            if (i >= argv.length) {
                                throw new IllegalOptionValueException(opt, "");
                            }
                            value = argv[i];
                            i++;
                        }
                        values.put(opt, opt.parseValue(value));
                        break;
                    }
                    values.put(opt, opt.parseValue(null));
                }
            }
        }
    }
}
