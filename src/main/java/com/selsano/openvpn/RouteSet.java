/*
 * Collects blocks flagged as included or excluded. getIncludedRoutes sorts them and splits any
 * included block that overlaps an excluded one, or the reverse, until no differently flagged
 * blocks overlap. It then returns only the included pieces, so the exclusions are cut out of the
 * routes.
 */
package com.selsano.openvpn;

import java.util.List;
import java.util.PriorityQueue;
import java.util.concurrent.CopyOnWriteArrayList;

public final class RouteSet {
    private List<CidrBlock> blocks = new CopyOnWriteArrayList();

    /**
     * The new set has its own list but shares the CidrBlock objects; CidrBlock has no setters and
     * split builds new blocks.
     */
    public final RouteSet copy() {
        RouteSet newSet = new RouteSet();
        newSet.blocks = new CopyOnWriteArrayList();
        for (CidrBlock block : this.blocks) {
            newSet.blocks.add(block);
        }
        return newSet;
    }

    public final void add(IpPrefix address, boolean included) {
        this.blocks.add(new CidrBlock(address, included));
    }

    /**
     * Joins the blocks with no separator.
     */
    public final String describeRoutes() {
        StringBuilder description = new StringBuilder();
        for (CidrBlock block : this.blocks) {
            description.append(block.toCidrString());
        }
        return description.toString();
    }

    // Splits overlapping included and excluded blocks until none overlap, then keeps the included ones
    public final List<CidrBlock> getIncludedRoutes() {
        List<CidrBlock> resolved = new CopyOnWriteArrayList<>();
        // Polls the lowest network address first, and the longer prefix first when two blocks
        // start at the same address.
        PriorityQueue<CidrBlock> queue = new PriorityQueue<>(this.blocks);
        CidrBlock current = queue.poll();
        while (current != null) {
            CidrBlock next = queue.poll();
            // next starts at or before current's broadcast address, so the two overlap.
            if (next != null && current.getBroadcastAddress().compare(next.getNetworkAddress()) != -1) {
                // current is the larger block: next starts later inside it, or both start together
                // and current's prefix is shorter. If the flags match, next lies inside current
                // and is dropped.
                if (next.getNetworkAddress().compare(current.getNetworkAddress()) != 0 || current.getPrefixLength() < next.getPrefixLength()) {
                    if (current.isIncluded() != next.isIncluded()) {
                        CidrBlock[] halves = current.split();
                        if (halves[1].getPrefixLength() == next.getPrefixLength()) {
                            queue.add(next);
                        } else {
                            queue.add(halves[1]);
                            queue.add(next);
                        }
                        current = halves[0];
                    }
                    continue;
                }
                // Both start together and next is at least as large. Its halves are queued unless
                // already present. The left half is skipped when it ends where current ends.
                // current stays for another comparison.
                if (current.isIncluded() != next.isIncluded()) {
                    CidrBlock[] halves = next.split();
                    if (!queue.contains(halves[1])) {
                        queue.add(halves[1]);
                    }
                    if (halves[0].getBroadcastAddress().compare(current.getBroadcastAddress()) != 0 && !queue.contains(halves[0])) {
                        queue.add(halves[0]);
                    }
                    continue;
                }
            } else {
                // No overlap, or the queue is empty, so current is final.
                resolved.add(current);
            }
            // Also reached when both start together with the same flag: current lies inside next,
            // is dropped, and next carries on.
            current = next;
        }
        // Excluded pieces only served to cut the included ones and are dropped here.
        List<CidrBlock> includedRoutes = new CopyOnWriteArrayList<>();
        for (CidrBlock block : resolved) {
            if (block.isIncluded()) {
                includedRoutes.add(block);
            }
        }
        return includedRoutes;
    }
}
