/*
 * Stand-in for the macOS host (AppKit/Foundation bindings), a plain headless object.
 * The host's nib loading. A nib is a minimal XIB resource <name>.xib on the class path:
 *
 *   <nib name="Sync">
 *     <outlet name="panelSync" class="NSView">          a view the owner gets through setPanelSync(NSView)
 *       <outlet name="syncIndexCheckbox" class="NSButton" type="switch"/>   a checkbox inside it
 *       <view>                                          an unnamed container (e.g. a row that can be hidden)
 *         <outlet name="syncPopup" class="NSPopUpButton"><item title="..."/></outlet>
 *       </view>
 *     </outlet>
 *   </nib>
 *
 * class is a simple AppKit name or a fully qualified binding class; without it, when there is no
 * such class or when it does not fit the setter, the setter's parameter type is made. A window
 * outlet holds the other top-level views in its content view. Attributes: title (buttons, windows),
 * type="switch" (checkboxes), tag, and action (e.g. action="closeSheet:", sent to the owner).
 * Children: item (pop-up items), column identifier (table columns). Once all views are built and
 * placed, the owner gets its outlets in document order, then awakeFromNib.
 */
package ch.cyberduck.binding.application;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.rococoa.Foundation;
import org.rococoa.ID;
import org.rococoa.Rococoa;
import org.rococoa.cocoa.foundation.NSInteger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class NSNib {
    private static final Logger log = LogManager.getLogger(NSNib.class.getName());

    private NSNib() {
    }

    /**
     * Build the views of the nib and set them on the owner
     *
     * @return False when there is no nib of the name
     */
    public static boolean instantiate(final String name, final ID owner) {
        final Object target = Rococoa.resolve(owner);
        final URL resource = resource(name);
        if(null == resource || null == target) {
            log.error("No nib {} for {}", name, target);
            return false;
        }
        final Element root;
        try(InputStream in = resource.openStream()) {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        }
        catch(Exception e) {
            log.error("Failure {} reading nib {}", e.toString(), resource);
            return false;
        }
        log.debug("Load nib {} for {}", name, target);
        final List<NSView> topLevel = new ArrayList<>();
        final List<Object[]> outlets = new ArrayList<>();
        NSWindow window = null;
        for(Element e : children(root)) {
            final Object view = build(e, target, outlets);
            if(view instanceof NSWindow) {
                window = (NSWindow) view;
            }
            else if(view instanceof NSView) {
                topLevel.add((NSView) view);
            }
        }
        if(null != window) {
            // Other top-level views go into the window here, whereas AppKit keeps them as separate
            // top-level objects outside any window.
            for(NSView view : topLevel) {
                window.contentView().addSubview(view);
            }
        }
        // Outlets are connected once every view is in place
        for(Object[] outlet : outlets) {
            connect(target, (Method) outlet[0], outlet[1]);
        }
        // Only the owner gets awakeFromNib here, whereas AppKit also sends it to every object the
        // nib creates.
        Foundation.send(owner, "awakeFromNib", Void.class);
        return true;
    }

    private static URL resource(final String name) {
        final String path = String.format("%s.xib", name);
        final ClassLoader context = Thread.currentThread().getContextClassLoader();
        URL url = null == context ? null : context.getResource(path);
        if(null == url) {
            url = NSNib.class.getClassLoader().getResource(path);
        }
        return url;
    }

    /**
     * Make the object of the element and its children; a named one is added to the outlets
     */
    private static Object build(final Element element, final Object owner, final List<Object[]> outlets) {
        final String outlet = StringUtils.trimToNull(element.getAttribute("name"));
        final Method setter = null == outlet ? null : setter(owner, outlet);
        // A missing setter only logs here, whereas AppKit raises an exception for an outlet key
        // the owner does not take.
        if(null != outlet && null == setter) {
            log.warn("No setter for outlet {} in {}", outlet, owner);
        }
        Class<?> type = type(element.getAttribute("class"));
        if(null != setter && (null == type || !setter.getParameterTypes()[0].isAssignableFrom(type))) {
            type = setter.getParameterTypes()[0];
        }
        if(null == type) {
            type = "view".equals(element.getTagName()) ? NSView.class : null;
        }
        if(null == type) {
            log.warn("No class for {} in nib", outlet);
            return null;
        }
        final Object object = Rococoa.create(type);
        if(null != setter) {
            outlets.add(new Object[]{setter, object});
        }
        configure(element, object);
        if(StringUtils.isNotBlank(element.getAttribute("action")) && object instanceof NSControl) {
            ((NSControl) object).setTarget(((org.rococoa.ObjCObject) owner).id());
            ((NSControl) object).setAction(Foundation.selector(element.getAttribute("action")));
        }
        for(Element child : children(element)) {
            switch(child.getTagName()) {
                case "item":
                    if(object instanceof NSPopUpButton) {
                        ((NSPopUpButton) object).addItemWithTitle(child.getAttribute("title"));
                    }
                    break;
                case "column":
                    if(object instanceof NSTableView) {
                        final NSTableColumn column = new NSTableColumn();
                        column.setIdentifier(child.getAttribute("identifier"));
                        ((NSTableView) object).addTableColumn(column);
                    }
                    break;
                default:
                    final Object view = build(child, owner, outlets);
                    if(view instanceof NSView) {
                        if(object instanceof NSWindow) {
                            ((NSWindow) object).contentView().addSubview((NSView) view);
                        }
                        else if(object instanceof NSView) {
                            ((NSView) object).addSubview((NSView) view);
                        }
                    }
            }
        }
        return object;
    }

    private static void connect(final Object owner, final Method setter, final Object object) {
        try {
            setter.setAccessible(true);
            setter.invoke(owner, object);
        }
        catch(ReflectiveOperationException e) {
            final Throwable cause = null == e.getCause() ? e : e.getCause();
            if(cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            throw new IllegalStateException(cause);
        }
    }

    private static void configure(final Element element, final Object object) {
        if(StringUtils.isNotBlank(element.getAttribute("title"))) {
            if(object instanceof NSButton) {
                ((NSButton) object).setTitle(element.getAttribute("title"));
            }
            if(object instanceof NSWindow) {
                ((NSWindow) object).setTitle(element.getAttribute("title"));
            }
        }
        if("switch".equals(element.getAttribute("type")) && object instanceof NSButton) {
            ((NSButton) object).setButtonType(NSButton.NSSwitchButton);
        }
        if(StringUtils.isNotBlank(element.getAttribute("tag")) && object instanceof NSControl) {
            ((NSControl) object).setTag(new NSInteger(Long.parseLong(element.getAttribute("tag"))));
        }
    }

    private static Method setter(final Object owner, final String outlet) {
        final String name = String.format("set%s", StringUtils.capitalize(outlet));
        for(Method m : owner.getClass().getMethods()) {
            if(m.getName().equals(name) && 1 == m.getParameterCount()) {
                return m;
            }
        }
        return null;
    }

    private static Class<?> type(final String name) {
        if(StringUtils.isBlank(name)) {
            return null;
        }
        for(String candidate : new String[]{String.format("%s.%s", NSNib.class.getPackage().getName(), name), name}) {
            try {
                return Class.forName(candidate, false, NSNib.class.getClassLoader());
            }
            catch(ClassNotFoundException e) {
                try {
                    final ClassLoader context = Thread.currentThread().getContextClassLoader();
                    if(null != context) {
                        return Class.forName(candidate, false, context);
                    }
                }
                catch(ClassNotFoundException ignored) {
                    //
                }
            }
        }
        return null;
    }

    private static List<Element> children(final Element element) {
        final List<Element> children = new ArrayList<>();
        for(Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if(n instanceof Element) {
                children.add((Element) n);
            }
        }
        return children;
    }
}
