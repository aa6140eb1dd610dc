/*
 * Stand-in for the macOS host (AppKit/Foundation bindings), a plain headless object.
 * Sending a message calls the Java method the selector names on the object the receiver id names.
 */
package org.rococoa;

import org.rococoa.cocoa.foundation.NSInteger;
import org.rococoa.cocoa.foundation.NSUInteger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Foundation {

    private static final Map<String, Selector> selectors = new ConcurrentHashMap<>();

    private Foundation() {
    }

    /**
     * Selectors here are cached Java objects made from the name alone, unlike Rococoa, which
     * registers each selector name with the Objective-C runtime.
     */
    public static Selector selector(final String selectorName) {
        return selectors.computeIfAbsent(selectorName, Selector::new);
    }

    /**
     * Send a message to the object named by the receiver id.
     *
     * @return The answer of the method the selector names, or null, 0 or false when the receiver does
     * not answer the selector
     */
    public static <T> T send(final ID receiver, final String selectorName, final Class<T> returnType, final Object... args) {
        return send(receiver, selector(selectorName), returnType, args);
    }

    public static <T> T send(final ID receiver, final Selector selector, final Class<T> returnType, final Object... args) {
        return perform(Rococoa.resolve(receiver), selector, returnType, args);
    }

    /**
     * Call the Java method the selector names on the target
     */
    @SuppressWarnings("unchecked")
    public static <T> T perform(final Object target, final Selector selector, final Class<T> returnType, final Object... args) {
        if(null == target) {
            return (T) defaultValue(returnType);
        }
        final Object[] arguments = null == args ? new Object[0] : args;
        // Answered here by looking for a Java method with the selector's name and argument count.
        // The arguments passed to that lookup are all null, so accepts lets any such method count.
        // Rococoa instead sends respondsToSelector: through the Objective-C runtime.
        if("respondsToSelector:".equals(selector.getName())) {
            return (T) convert(arguments.length > 0 && arguments[0] instanceof Selector
                    && null != method(target, (Selector) arguments[0], new Object[((Selector) arguments[0]).getArgumentCount()]), returnType);
        }
        final Method method = method(target, selector, arguments);
        // A receiver without a matching method gives null, 0 or false here. In Objective-C,
        // sending a selector the object does not recognize raises an exception.
        if(null == method) {
            return (T) defaultValue(returnType);
        }
        return (T) invoke(method, target, arguments, returnType);
    }

    /**
     * Call the method on the target with the arguments converted to its parameter types, and convert its answer
     */
    static Object invoke(final Method method, final Object target, final Object[] arguments, final Class<?> returnType) {
        final Object[] converted = new Object[arguments.length];
        for(int i = 0; i < arguments.length; i++) {
            converted[i] = convert(arguments[i], method.getParameterTypes()[i]);
        }
        try {
            if(!method.canAccess(java.lang.reflect.Modifier.isStatic(method.getModifiers()) ? null : target)) {
                method.setAccessible(true);
            }
            return convert(method.invoke(target, converted), returnType);
        }
        catch(InvocationTargetException e) {
            if(e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            if(e.getCause() instanceof Error) {
                throw (Error) e.getCause();
            }
            throw new IllegalStateException(e.getCause());
        }
        catch(IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @return Method answering the selector on the target, preferring one whose parameters take the
     * arguments
     */
    private static Method method(final Object target, final Selector selector, final Object[] args) {
        final String name = selector.getMethodName();
        final int count = selector.getArgumentCount();
        Method candidate = null;
        for(Method m : target.getClass().getMethods()) {
            if(m.getName().equals(name) && m.getParameterCount() == count) {
                if(accepts(m, args)) {
                    return m;
                }
                candidate = m;
            }
        }
        if(null != candidate) {
            return candidate;
        }
        for(Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for(Method m : c.getDeclaredMethods()) {
                if(m.getName().equals(name) && m.getParameterCount() == count && !java.lang.reflect.Modifier.isAbstract(m.getModifiers())) {
                    return m;
                }
            }
        }
        return null;
    }

    private static boolean accepts(final Method m, final Object[] args) {
        for(int i = 0; i < args.length && i < m.getParameterCount(); i++) {
            final Class<?> type = m.getParameterTypes()[i];
            final Object arg = args[i];
            if(null == arg || type.isInstance(arg)) {
                continue;
            }
            if(ID.class == type && arg instanceof ObjCObject) {
                continue;
            }
            if(arg instanceof ID && ObjCObject.class.isAssignableFrom(type)) {
                continue;
            }
            if((type.isPrimitive() || Number.class.isAssignableFrom(type)) && (arg instanceof Number || arg instanceof Boolean)) {
                continue;
            }
            return false;
        }
        return true;
    }

    /**
     * @return Answer of a call that has none: null, 0 or false
     */
    public static Object defaultValue(final Class<?> type) {
        if(null == type || !type.isPrimitive() || Void.TYPE == type) {
            return null;
        }
        if(Boolean.TYPE == type) {
            return false;
        }
        if(Character.TYPE == type) {
            return (char) 0;
        }
        return convert(0, type);
    }

    /**
     * Convert a value for a parameter or answer of the given type
     */
    public static Object convert(final Object value, final Class<?> type) {
        if(null == type || Void.TYPE == type || Void.class == type) {
            return null;
        }
        if(null == value) {
            return type.isPrimitive() ? defaultValue(type) : null;
        }
        if(type.isInstance(value)) {
            return value;
        }
        if(type.isPrimitive() || Number.class.isAssignableFrom(type) || Boolean.class == type) {
            final Number number;
            if(value instanceof Number) {
                number = (Number) value;
            }
            else if(value instanceof Boolean) {
                number = (Boolean) value ? 1 : 0;
            }
            else {
                return type.isPrimitive() ? defaultValue(type) : null;
            }
            if(Boolean.TYPE == type || Boolean.class == type) {
                return number.longValue() != 0L;
            }
            if(Integer.TYPE == type || Integer.class == type) {
                return number.intValue();
            }
            if(Long.TYPE == type || Long.class == type) {
                return number.longValue();
            }
            if(Double.TYPE == type || Double.class == type) {
                return number.doubleValue();
            }
            if(Float.TYPE == type || Float.class == type) {
                return number.floatValue();
            }
            if(Short.TYPE == type || Short.class == type) {
                return number.shortValue();
            }
            if(Byte.TYPE == type || Byte.class == type) {
                return number.byteValue();
            }
            if(NSInteger.class == type) {
                return new NSInteger(number.longValue());
            }
            if(NSUInteger.class == type) {
                return new NSUInteger(number.longValue());
            }
            return type.isPrimitive() ? defaultValue(type) : null;
        }
        if(String.class == type) {
            return value.toString();
        }
        if(ID.class == type) {
            if(value instanceof ObjCObject) {
                return ((ObjCObject) value).id();
            }
            return null;
        }
        if(value instanceof ID) {
            final Object target = Rococoa.resolve((ID) value);
            if(type.isInstance(target)) {
                return target;
            }
            if(ObjCObject.class.isAssignableFrom(type)) {
                return Rococoa.wrap((ID) value, type);
            }
            return null;
        }
        if(value instanceof ObjCObject && ObjCObject.class.isAssignableFrom(type)) {
            return Rococoa.wrap(((ObjCObject) value).id(), type);
        }
        return null;
    }
}
