/*
 * Creates the KextManager implementation named by the factory.kextmanager.class setting; each
 * get() call builds a new factory and asks it to create one.
 */
package ch.iterate.mountainduck.fs.nfs;

import ch.cyberduck.core.Factory;

public class KextManagerFactory extends Factory<KextManager> {

    protected KextManagerFactory() {
        super("factory.kextmanager.class");
    }

    public static KextManager get() {
        return new KextManagerFactory().create();
    }
}
