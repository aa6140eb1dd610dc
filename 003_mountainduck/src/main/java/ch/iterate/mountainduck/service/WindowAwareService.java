/*
 * Hands a window object to targets that implement WindowAwareService; null windows and other
 * targets are silently skipped.
 */
package ch.iterate.mountainduck.service;

public interface WindowAwareService {
    void withWindow(Object window);

    public static void setWindow(final Object target, final Object window) {
        if(null == window) {
            return;
        }
        if(target instanceof WindowAwareService) {
            ((WindowAwareService) target).withWindow(window);
        }
    }
}
