/*
 * Fans each visited file out to every strategy in a fixed array and merges their removal lists in
 * chain order, so a caller drives several eviction rules through one strategy.
 */
package ch.iterate.mountainduck.sync.quota;

import ch.cyberduck.core.AttributedList;
import ch.cyberduck.core.Path;

import java.util.Arrays;

public class ChainedLocalCacheQuotaStrategy implements LocalCacheQuotaStrategy {

    private final LocalCacheQuotaStrategy[] chain;

    public ChainedLocalCacheQuotaStrategy(final LocalCacheQuotaStrategy... strategies) {
        this.chain = strategies;
    }

    @Override
    public void visit(final Path file) {
        for(LocalCacheQuotaStrategy strategy : chain) {
            strategy.visit(file);
        }
    }

    @Override
    public AttributedList<Path> finish() {
        AttributedList<Path> result = new AttributedList<>();
        // Results are appended strategy by strategy; an empty chain yields an empty list.
        for(LocalCacheQuotaStrategy strategy : chain) {
            result.addAll(strategy.finish());
        }
        return result;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("ChainedLocalCacheQuotaStrategy{");
        sb.append("chain=").append(Arrays.toString(chain));
        sb.append('}');
        return sb.toString();
    }
}
