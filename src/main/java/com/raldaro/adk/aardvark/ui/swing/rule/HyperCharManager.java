package com.raldaro.adk.aardvark.ui.swing.rule;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

/**
 * This class is used to register <b>HyperEditors</b>. Each
 * HyperEditor is referenced by a particular 'first letter' which is used to
 * instantiate the proper editor in a rule message.
 */
public class HyperCharManager {

    /**
     * Key is a one-character string. Value is the class's constructor taking the definition
     * String.
     */
    private static final Map<String, Constructor<?>> heMap = new HashMap<String, Constructor<?>>();

    static {
        // Defaults only. A later register call with the same letter replaces them.
        register("I", HEInteger.class);
        register("L", HEList.class);
        register("C", HEIconList.class);
        register("D", HEDate.class);
        register("M", HEMultiList.class);
        register("S", HEString.class);
        register("T", HEScheduleEditor.class);
        register("E", HEEmail.class);
        register("O", HEOutageEditor.class);
    }

    /**
     * <p>
     * Register a class used to instantiate HyperEditors for user-defined rule
     * messages.
     * </p>
     * 
     * <p>
     * This method creates a mapping between the first character of the
     * HyperEditor definition contained in a user's rule message and the class.
     * </p>
     * 
     * <p>
     * The class will be instantiated using a constructor accepting a single
     * String value, which is the definition from the rule message.
     * </p>
     * 
     * <p>
     * Note that if there is already a class registered with a particular
     * character, that mapping is over-ridden by the new mapping.
     * </p>
     * 
     * @param firstChar
     *            the first character of the hyper editor definition contained
     *            in a user's rule message.
     * @param cls
     *            The class used to instantiate HyperEditors mapped to the
     *            letter in the user's rule message.
     */
    public static void register(String firstChar, Class<?> cls) {
        try {
            // Only a public constructor taking one String qualifies. Otherwise the trace is
            // printed and any earlier mapping for the letter stays.
            Constructor<?> cns = cls.getConstructor(new Class[] { String.class });
            heMap.put(firstChar, cns);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * "{Label}S[20]" drops the label and picks the class by 'S'. "S[20]" goes to the constructor.
     * Text left after the label must be non-empty. Returns null for an unknown letter or a failed
     * construction.
     */
    public static HyperEditor getEditor(String text) {
        String hyperString = text;
        if (hyperString.startsWith("{")) {
            hyperString = hyperString.substring(hyperString.indexOf("}") + 1);
        }
        Constructor<?> cons = heMap.get(hyperString.substring(0, 1));
        if (cons != null) {
            try {
                return (HyperEditor) cons.newInstance(new Object[] { hyperString });
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return null;
    }

    /**
     * "{Label}S" gives "Label". Text without a leading brace gives null.
     */
    public static String getOptionalDisplayString(String hyperString) {
        if (hyperString.startsWith("{")) {
            return (hyperString.substring(1, hyperString.indexOf("}")));
        }
        return null;
    }

}
