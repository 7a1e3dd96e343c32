/*
 * Base for Rhino host objects written in Java. getClassName reports the unqualified class name
 * and, as a side effect, publishes every public static field whose name starts with js_ as a
 * property of the object. The defineProperty overrides clear DONTENUM in the attribute flags
 * before delegating. getType and checkType sort a script value into one of the type tags.
 */
package xsr;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeFunction;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.regexp.NativeRegExp;

public abstract class XSRScriptableObject extends ScriptableObject {
    /**
     * Type tags returned by getType; UNKNOWN is 0, the result for anything not listed.
     */
    protected final static int

            UNKNOWN = 0,
            UNDEFINED = 1,
            NULL = 2,
            STRING = 3,
            BOOLEAN = 4,
            INTEGER = 5,
            DOUBLE = 6,
            FUNCTION = 7,
            OBJECT = 8,
            REGEXP = 9,
            ARRAY = 10;

    private static final String genericPrefix = "js_";


    @Override
    public String getClassName() {
        // For a class a.b.Foo the name is Foo; a class in the default package keeps its whole
        // name.
        String className = getClass().getName();

        int dot = className.lastIndexOf('.');

        if (dot >= 0) {
            className = className.substring(dot + 1);
        }
        
        // Runs on every call, so fields are read and properties defined again each time the class
        // name is asked for; only fields declared by the concrete class itself are seen, not
        // inherited ones.
        Field[] fields = this.getClass().getDeclaredFields();

        for (int c = 0; c < fields.length; c++) {
            String fieldName = fields[c].getName();
            int fieldModifiers = fields[c].getModifiers();

            if (fieldName.startsWith(genericPrefix) && Modifier.isPublic(fieldModifiers) && Modifier.isStatic(fieldModifiers)) {
                fields[c].setAccessible(true);

                // A field named js_count becomes the property count.
                fieldName = fieldName.substring(genericPrefix.length());

                try {
                    // The static value is read with a null receiver; passing DONTENUM into the
                    // override below leaves 0, so the property ends up with no attribute flags.
                    this.defineProperty(fieldName, fields[c].get(null), DONTENUM);
                } catch (IllegalAccessException err) {

                }
            }
        }

        return className;
    }

    @Override
    public void defineProperty(String propertyName, Object value, int attributes) {
        attributes &= ~DONTENUM;
        super.defineProperty(propertyName, value, attributes);
    }

    @Override
    public void defineProperty(String propertyName, Class<?> clazz, int attributes) {
        attributes &= ~DONTENUM;
        super.defineProperty(propertyName, clazz, attributes);
    }


    @Override
    public void defineProperty(String propertyName, Object delegateTo, Method getter, Method setter, int attributes) {
        attributes &= ~DONTENUM;
        super.defineProperty(propertyName, delegateTo, getter, setter, attributes);
    }

    static public int getType(Object obj)
    {
        if (obj == null)
            return NULL;

        if (obj instanceof Undefined)
            return UNDEFINED;

        if (obj instanceof String)
            return STRING;

        if (obj instanceof Boolean)
            return BOOLEAN;
        
        // Integer and Double are final classes, so other numbers such as Long or Float fall
        // through to UNKNOWN.
        if (obj instanceof Integer)
            return INTEGER;

        if (obj instanceof Double)
            return DOUBLE;

        if (obj instanceof NativeFunction)
            return FUNCTION;
        
        if (obj instanceof NativeObject)
            return OBJECT;

        if (obj instanceof NativeRegExp)
            return REGEXP;

        if (obj instanceof NativeArray)
            return ARRAY;

        return UNKNOWN;
    }

    static public boolean checkType(Object obj, int type)
    {
        return (getType(obj) == type);
    }
}
