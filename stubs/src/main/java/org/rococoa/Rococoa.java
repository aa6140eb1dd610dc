/*
 * Stand-in for the macOS host (AppKit/Foundation bindings), a plain headless object.
 * Hands out plain objects for bindings of host classes: a property that is set reads back
 * (setFoo/initWithFoo_bar/classMethodWithFoo store it, foo()/isFoo() return it), alloc/init answer
 * the object itself, and any other call answers null, 0 or false. A class method answering a binding
 * type answers a plain object of it: a new one for alloc, create..., new... and methods with
 * arguments, else the same shared one (e.g. defaultManager). Abstract binding classes are
 * subclassed with javassist. The host's own code for a host class (a system daemon, a native
 * library; see #implement) carries out the calls it answers, on the class and on its objects.
 */
package org.rococoa;

import ch.cyberduck.binding.fileprovider.FileProviderDaemon;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javassist.util.proxy.MethodHandler;
import javassist.util.proxy.ProxyFactory;
import javassist.util.proxy.ProxyObject;

public final class Rococoa {

    private static final ThreadLocal<ID> pending = new ThreadLocal<>();

    private static final Map<Class<?>, Class<?>> subclasses = new ConcurrentHashMap<>();

    /**
     * Host-side code of host classes by class name
     */
    private static final Map<String, Object> implementations = new ConcurrentHashMap<>();

    private static final Object UNANSWERED = new Object();

    static {
        // Uniform types: a type conforms to itself
        implement("UTType", new Object() {
            // A type conforms here only to a type with an equal identifier. The system also counts
            // its supertypes, such as public.data for a file type.
            public boolean conformsToType(final ObjCObject self, final ObjCObject type) {
                return null != type && null != self.id().properties().get("identifier")
                        && self.id().properties().get("identifier").equals(type.id().properties().get("identifier"));
            }
        });
        // File Provider errors made by the system framework
        implement("NSError", new Object() {
            public ObjCObject fileProviderErrorForNonExistentItemWithIdentifier(final String identifier) {
                final ID error = ID.register(null);
                error.properties().put("domain", "NSFileProviderErrorDomain");
                // No such item
                error.properties().put("code", -1005L);
                return () -> error;
            }
        });
        // The File Provider daemon and the extension it launches
        new FileProviderDaemon().register();
    }

    private Rococoa() {
    }

    /**
     * @param name Name of the host class
     * @param type Interface with the class methods
     * @return Object answering the class methods
     */
    public static <C extends ObjCClass> C createClass(final String name, final Class<C> type) {
        // Any name gives a working class object here, whereas the Objective-C runtime finds no
        // class for a name it does not know.
        final ClassHandler handler = new ClassHandler(name);
        final C proxy = type.cast(java.lang.reflect.Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, handler));
        handler.id = ID.register(proxy);
        return proxy;
    }

    /**
     * Hand in the host's own code for a host class, e.g. the File Provider daemon stand-in that the
     * static block registers (a test may register a new one in its place): a class
     * method, or a method of an object of the class, that the given Java object answers with a
     * public method of the same name, taking the same arguments (or the receiving object and then
     * the same arguments), is carried out by it. Other calls are answered as before.
     *
     * @param name           Name of the host class
     * @param implementation Java object carrying out the calls, null to remove
     */
    public static void implement(final String name, final Object implementation) {
        if(null == implementation) {
            implementations.remove(name);
        }
        else {
            implementations.put(name, implementation);
        }
    }

    /**
     * @return Answer of the host code for the class to the call, UNANSWERED when it has no method for it
     */
    private static Object call(final String name, final Object self, final Method method, final Object[] args) {
        final Object implementation = null == name ? null : implementations.get(name);
        if(null == implementation) {
            return UNANSWERED;
        }
        for(Method m : implementation.getClass().getMethods()) {
            if(!m.getName().equals(method.getName())) {
                continue;
            }
            final Object[] arguments;
            if(m.getParameterCount() == args.length) {
                arguments = args;
            }
            else if(m.getParameterCount() == args.length + 1 && m.getParameterTypes()[0].isInstance(self)) {
                arguments = new Object[args.length + 1];
                arguments[0] = self;
                System.arraycopy(args, 0, arguments, 1, args.length);
            }
            else {
                continue;
            }
            return Foundation.invoke(m, implementation, arguments, method.getReturnType());
        }
        return UNANSWERED;
    }

    /**
     * @return The object, now known to the host as an object of the named class
     */
    private static Object of(final String name, final Object instance) {
        if(instance instanceof ObjCObject) {
            ((ObjCObject) instance).id().type(name);
        }
        return instance;
    }

    /**
     * View the host object named by the id of the given object through another binding type.
     *
     * @return The object itself when it is of the type already, null for null
     */
    public static <T extends ObjCObject> T cast(final ObjCObject object, final Class<T> type) {
        if(null == object) {
            return null;
        }
        if(type.isInstance(object)) {
            return type.cast(object);
        }
        return wrap(object.id(), type);
    }

    /**
     * Host object for a Java object, so that the host can send it messages by its id.
     */
    public static ObjCObject proxy(final Object javaObject) {
        final ID id = ID.register(javaObject);
        return () -> id;
    }

    /**
     * Called by a binding object when it is built; answers the id it is to be bound to.
     */
    public static ID bind(final Object binding) {
        final ID id = pending.get();
        if(null != id) {
            pending.remove();
            return id;
        }
        return ID.register(binding);
    }

    /**
     * @return New plain object of the binding type, bound to a new host object
     */
    public static <T> T create(final Class<T> type) {
        return wrap(null, type);
    }

    /**
     * @return The Java object the id names, null if none
     */
    public static Object resolve(final ID id) {
        if(null == id) {
            return null;
        }
        return id.target();
    }

    /**
     * @return New binding object of the type, bound to the given id or a new one when null
     */
    static <T> T wrap(final ID id, final Class<T> type) {
        try {
            if(type.isInterface()) {
                final ID bound = null == id ? ID.register(null) : id;
                final Object proxy = java.lang.reflect.Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, new InstanceHandler(bound));
                if(null == id) {
                    // New host object named by this binding
                    bound.attach(proxy);
                }
                return type.cast(proxy);
            }
            if(Modifier.isAbstract(type.getModifiers())) {
                final Class<?> subclass = subclasses.computeIfAbsent(type, Rococoa::subclass);
                pending.set(id);
                try {
                    final Object instance = subclass.getDeclaredConstructor().newInstance();
                    final ID bound = ((ObjCObject) instance).id();
                    ((ProxyObject) instance).setHandler(new InstanceHandler(bound));
                    return type.cast(instance);
                }
                finally {
                    pending.remove();
                }
            }
            pending.set(id);
            try {
                final java.lang.reflect.Constructor<T> constructor = type.getDeclaredConstructor();
                constructor.setAccessible(true);
                return constructor.newInstance();
            }
            finally {
                pending.remove();
            }
        }
        catch(ReflectiveOperationException | RuntimeException e) {
            // No plain object for this binding, e.g. an inner class that needs its outer instance
            return null;
        }
    }

    private static Class<?> subclass(final Class<?> type) {
        final ProxyFactory factory = new ProxyFactory();
        factory.setSuperclass(type);
        factory.setFilter(m -> Modifier.isAbstract(m.getModifiers()));
        return factory.createClass();
    }

    /**
     * @return Properties named by the parts of a selector after "With", e.g. initWithIdentifier_displayName
     * gives identifier and displayName
     */
    static List<String> propertiesOf(final String method) {
        final int index = method.indexOf("With");
        if(-1 == index) {
            return new ArrayList<>();
        }
        final List<String> names = new ArrayList<>();
        for(String part : method.substring(index + "With".length()).split("_")) {
            if(!part.isEmpty()) {
                names.add(decapitalize(part));
            }
        }
        return names;
    }

    static String decapitalize(final String name) {
        if(name.length() > 1 && Character.isUpperCase(name.charAt(1))) {
            // Acronyms such as URL or MIMEType keep their case
            return name;
        }
        return Character.toLowerCase(name.charAt(0)) + name.substring(1);
    }

    private static void store(final ID id, final List<String> names, final Object[] args) {
        for(int i = 0; i < names.size() && i < args.length; i++) {
            if(null == args[i]) {
                id.properties().remove(names.get(i));
            }
            else {
                id.properties().put(names.get(i), args[i]);
            }
        }
    }

    /**
     * Answers the class methods of a host class
     */
    private static final class ClassHandler implements InvocationHandler {
        private final String name;
        private ID id;
        /**
         * Objects answered by class methods without arguments
         */
        private final Map<String, Object> shared = new java.util.HashMap<>();

        ClassHandler(final String name) {
            this.name = name;
        }

        @Override
        public Object invoke(final Object proxy, final Method method, final Object[] args) {
            final Object[] arguments = null == args ? new Object[0] : args;
            switch(method.getName()) {
                case "toString":
                    if(0 == arguments.length) {
                        return String.format("[Class %s]", name);
                    }
                    break;
                case "hashCode":
                    if(0 == arguments.length) {
                        return System.identityHashCode(proxy);
                    }
                    break;
                case "equals":
                    if(1 == arguments.length) {
                        return proxy == arguments[0];
                    }
                    break;
                case "id":
                    if(0 == arguments.length) {
                        return id;
                    }
                    break;
                case "alloc":
                    if(0 == arguments.length) {
                        return of(name, create(method.getReturnType()));
                    }
                    break;
            }
            final Object answer = call(name, proxy, method, arguments);
            if(UNANSWERED != answer) {
                return answer;
            }
            final Class<?> type = method.getReturnType();
            if(ObjCObject.class.isAssignableFrom(type)) {
                if(0 == arguments.length && !method.getName().startsWith("create") && !method.getName().startsWith("new")) {
                    // A shared instance, the same on every call
                    synchronized(shared) {
                        if(!shared.containsKey(method.getName())) {
                            shared.put(method.getName(), of(name, create(type)));
                        }
                        return shared.get(method.getName());
                    }
                }
                // A new plain object of the type with the properties the selector names after "With"
                final Object instance = of(name, create(type));
                if(null != instance) {
                    store(((ObjCObject) instance).id(), propertiesOf(method.getName()), arguments);
                }
                return instance;
            }
            return Foundation.defaultValue(type);
        }
    }

    /**
     * Answers the abstract methods of a plain binding object
     */
    private static final class InstanceHandler implements InvocationHandler, MethodHandler {
        private final ID id;

        InstanceHandler(final ID id) {
            this.id = id;
        }

        @Override
        public Object invoke(final Object self, final Method method, final Method proceed, final Object[] args) throws Throwable {
            return this.answer(self, method, null == args ? new Object[0] : args);
        }

        @Override
        public Object invoke(final Object proxy, final Method method, final Object[] args) {
            final Object[] arguments = null == args ? new Object[0] : args;
            if(method.getDeclaringClass() == Object.class) {
                switch(method.getName()) {
                    case "toString":
                        return String.format("[%s %s %s]", method.getDeclaringClass().getSimpleName(), id, id.properties());
                    case "hashCode":
                        return id.hashCode();
                    case "equals":
                        return arguments[0] instanceof ObjCObject && id.equals(((ObjCObject) arguments[0]).id());
                }
            }
            if("id".equals(method.getName()) && 0 == arguments.length) {
                return id;
            }
            return this.answer(proxy, method, arguments);
        }

        private Object answer(final Object self, final Method method, final Object[] args) {
            final Object answer = call(id.type(), self, method, args);
            if(UNANSWERED != answer) {
                return answer;
            }
            final String name = method.getName();
            final Class<?> type = method.getReturnType();
            if(type.isInstance(self) && (name.equals("init") || name.startsWith("init") && name.contains("With"))) {
                store(id, propertiesOf(name), args);
                return self;
            }
            if(name.length() > 3 && name.startsWith("set") && Character.isUpperCase(name.charAt(3)) && 1 == args.length) {
                store(id, List.of(decapitalize(name.substring(3))), args);
                return Foundation.defaultValue(type);
            }
            if(0 == args.length && Void.TYPE != type) {
                Object value = id.properties().get(name);
                if(null == value && name.length() > 2 && name.startsWith("is") && Character.isUpperCase(name.charAt(2))) {
                    value = id.properties().get(decapitalize(name.substring(2)));
                }
                return Foundation.convert(value, type);
            }
            return Foundation.defaultValue(type);
        }
    }
}
