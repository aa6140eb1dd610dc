/*
 * Sets the menu bar item's image from sync queue status. While the queue is busy, a timer cycles
 * numbered frame images every 100 ms. When the queue is idle, the item shows the idle image, and
 * when it is paused, pausing or stopped, it shows the pause image. start and stop are synchronized
 * around the shared timer field, and each image change runs through controller.invoke as a main
 * action. Indexer and transfer progress events are ignored.
 */
package ch.iterate.mountainduck.application;

import ch.cyberduck.binding.application.NSImage;
import ch.cyberduck.binding.application.NSStatusItem;
import ch.cyberduck.core.Controller;
import ch.cyberduck.core.preferences.PreferencesFactory;
import ch.cyberduck.core.resources.IconCacheFactory;
import ch.cyberduck.core.threading.DefaultMainAction;
import ch.cyberduck.core.transfer.TransferProgress;
import ch.iterate.mountainduck.indexer.DirectoryIndexer;
import ch.iterate.mountainduck.service.BackgroundStatusListener;
import ch.iterate.mountainduck.sync.queue.SyncQueue;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Animate the menu bar icon while a sync process is running
 */
public class StatusBarIconListener implements BackgroundStatusListener {
    private static final Logger log = LogManager.getLogger(StatusBarIconListener.class.getName());

    private final NSStatusItem status;

    private final NSImage idle;

    private final NSImage paused;

    private final Controller controller;

    /**
     * Current animation frame, from 0 to 9. It is only reset in the constructor, so a restarted
     * animation continues from the last frame shown.
     */
    private int image;

    /**
     * Null whenever no animation is running. It is read and replaced only inside the synchronized
     * start and stop.
     */
    private Timer timer;

    public StatusBarIconListener(final Controller controller, final NSStatusItem status) {
        // The idle and pause images are named from index preferences. For example, an idle index
        // of idle yields app-idle.tiff at 16 points.
        this(controller, status,
                IconCacheFactory.<NSImage>get().iconNamed(String.format("app-%s.tiff", PreferencesFactory.get().getProperty("app.icon.idle.index")), 16),
                IconCacheFactory.<NSImage>get().iconNamed(String.format("app-%s.tiff", PreferencesFactory.get().getProperty("app.icon.pause.index")), 16)
        );
    }

    public StatusBarIconListener(final Controller controller, final NSStatusItem status, final NSImage idle, final NSImage paused) {
        this.controller = controller;
        this.status = status;
        this.idle = idle;
        this.idle.setTemplate(true);
        this.paused = paused;
        this.paused.setTemplate(true);
        this.image = 0;
    }

    @Override
    public void refresh(final SyncQueue.Status status) {
        log.debug("Refresh with status {}", status);
        // Busy starts the animation, and the four listed states stop it. Any other status value
        // matches no case and changes nothing.
        switch(status) {
            case idle:
            case paused:
            case pausing:
            case stopped:
                this.stop(status);
                break;
            case busy:
                this.start();
        }
    }

    @Override
    public void refresh(final DirectoryIndexer.Status status) {
    }

    public void refresh(final TransferProgress status) {
    }

    private synchronized void start() {
        // Starts at most one timer. Repeated busy events while it runs leave the current animation
        // as it is.
        if(null == timer) {
            log.info("Start status image animation");
            // A daemon timer thread does not keep the JVM alive. The task runs immediately and
            // then every 100 ms.
            timer = new Timer("icon", true);
            timer.schedule(new TimerTask() {
                private final boolean reverse = PreferencesFactory.get().getBoolean("app.icon.animation.reverse");
                int increment = 1;

                @Override
                public void run() {
                    // Forward mode with increment 1 goes 0 to 8, then 9 is reset to 0, so frame 9
                    // never shows. Reverse mode turns back at 9 and at 0, giving 8, 9, 8 … 1, 0,
                    // 1. Math.abs keeps a negative remainder from becoming a frame number.
                    image = Math.abs((image + increment) % 10);
                    if(9 == image || 0 == image) {
                        if(reverse) {
                            increment = -increment;
                        }
                        else {
                            if(9 == image) {
                                image = 0;
                            }
                        }
                    }
                    final String name = String.format("app-%d.tiff", image);
                    final NSImage img = IconCacheFactory.<NSImage>get().iconNamed(name, 16);
                    // A missing frame skips only this tick. The index has already advanced, so the
                    // next tick tries the following frame.
                    if(null == img) {
                        log.error("Failure loading image {}", name);
                        return;
                    }
                    img.setTemplate(true);
                    controller.invoke(new DefaultMainAction() {
                        @Override
                        public void run() {
                            status.button().setImage(img);
                        }
                    });
                }
            }, 0L, 100L);
        }
    }

    /**
     * Cancels and clears the timer so a later busy event can start a new one. Paused, pausing and
     * stopped then show the pause image, and every other status, in practice idle, shows the idle
     * image.
     */
    private synchronized void stop(final SyncQueue.Status queue) {
        if(timer != null) {
            log.info("Stop status image animation");
            timer.cancel();
            timer = null;
        }
        switch(queue) {
            case paused:
            case pausing:
            case stopped:
                controller.invoke(new DefaultMainAction() {
                    @Override
                    public void run() {
                        status.button().setImage(paused);
                    }
                });
                break;
            default:
                controller.invoke(new DefaultMainAction() {
                    @Override
                    public void run() {
                        status.button().setImage(idle);
                    }
                });
                break;
        }
    }
}
