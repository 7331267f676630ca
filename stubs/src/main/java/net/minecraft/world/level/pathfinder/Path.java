// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.pathfinder.Path): the game is not served here; written from the mod's calls.
package net.minecraft.world.level.pathfinder;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;

/** A list of nodes toward a target, with the index of the next node to walk to. */
public class Path {
    private final List<Node> nodes;
    private final BlockPos target;
    private final boolean reached;
    private int next;

    public Path(List<Node> nodes, BlockPos target, boolean reached) {
        this.nodes = new ArrayList<>(nodes);
        this.target = target;
        this.reached = reached;
    }

    public int m_77398_() { return nodes.size(); }
    public Node m_77375_(int i) { return nodes.get(i); }
    public BlockPos m_77406_() { return target; }
    public boolean m_77403_() { return reached; }
}
