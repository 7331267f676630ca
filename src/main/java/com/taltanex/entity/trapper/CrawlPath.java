package com.taltanex.entity.trapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * How the trapper climbs. {@code A*} over open cells that have a sturdy face beside them, with
 * diagonal steps allowed when one of the two corner cells is open.
 *
 * <p>Pure: handed a {@link Level}, drives no entity.
 */
final class CrawlPath {

	/**
	 * Search bounds, measured from the start cell: 48 cells each way horizontally and 24
	 * vertically.
	 */
	private static final int RADIUS = 48;
	private static final int HEIGHT = 24;
	/** Node budget. */
	private static final int BUDGET = 3000;

	/** Coarse steps: one cell (cardinals only) and one cell diagonally. */
	private static final List<Direction[]> STEPS = new ArrayList<>();
	static {
		// Each direction gives one straight step, plus one diagonal for every direction on a later
		// axis, so 6 straights and 12 two-axis diagonals; no pair repeats an axis and no
		// three-axis corners exist.
		for (Direction a : Direction.values()) {
			STEPS.add(new Direction[]{ a });
			for (Direction b : Direction.values())
				if (b.m_122434_().ordinal() > a.m_122434_().ordinal())
					STEPS.add(new Direction[]{ a, b });
		}
	}

	private static final class Node {
		final BlockPos pos;
		final Node from;
		final double g;
		final double f;

		Node(BlockPos pos, Node from, double g, double f) {
			this.pos = pos;
			this.from = from;
			this.g = g;
			this.f = f;
		}
	}

	private CrawlPath() {}

	/* ======================== the open/close test ======================== */

	/** Block centre. */
	static Vec3 centre(BlockPos p) {
		return new Vec3(p.m_123341_() + 0.5, p.m_123342_() + 0.5, p.m_123343_() + 0.5);
	}

	/** Loaded, without collision and without fluid. */
	static boolean open(Level level, BlockPos p) {
		return level.m_46749_(p)
			&& level.m_8055_(p).m_60812_(level, p).m_83281_()
			&& level.m_6425_(p).m_76178_();
	}

	/** Whether the given face of the block at {@code p} is sturdy; unloaded chunks never are. */
	private static boolean solid(Level level, BlockPos p, Direction face) {
		if (!level.m_46749_(p)) return false;
		BlockState s = level.m_8055_(p);
		return s.m_60783_(level, p, face);
	}

	/** An open cell something solid stands against. */
	static boolean holds(Level level, BlockPos p) {
		if (!open(level, p)) return false;
		for (Direction d : Direction.values()) {
			// The neighbour's face that counts is the one turned back toward p, hence the opposite
			// direction.
			if (solid(level, p.m_121945_(d), d.m_122424_())) return true;
		}
		return false;
	}

	/**
	 * The surface the crawler is clinging to at {@code feet}, named by its outward normal.
	 *
	 * <p>The previous surface is kept while it is still solid. Otherwise, among the solid neighbours,
	 * the one whose normal is most nearly perpendicular to the heading wins.
	 */
	static Direction surface(Level level, BlockPos feet, @Nullable Direction lastClung, Vec3 heading) {
		// A surface named by its outward normal d lies in the block on the opposite side of the
		// feet, and its face d must be sturdy.
		if (lastClung != null && solid(level, feet.m_121945_(lastClung.m_122424_()), lastClung)) {
			return lastClung;
		}
		Direction best = null;
		// Any real score is at most 1 for a unit heading, so 2.0 guarantees the first solid face
		// replaces it.
		double along = 2.0;
		for (Direction d : Direction.values()) {
			if (!solid(level, feet.m_121945_(d.m_122424_()), d)) continue;
			// Absolute dot product of heading and normal: 0 for a wall running along the heading,
			// 1 for one faced head-on.
			double face = Math.abs(heading.f_82479_ * d.m_122429_() + heading.f_82480_ * d.m_122430_() + heading.f_82481_ * d.m_122431_());
			// With a level heading the floor and a side wall can both score 0; the small handicap
			// makes the floor win.
			if (d == Direction.UP) face -= 0.01; // ties go to the floor
			if (face < along) {
				along = face;
				best = d;
			}
		}
		// Nothing solid around: keep the previous surface, or stand upright.
		return best != null ? best : (lastClung != null ? lastClung : Direction.UP);
	}

	/* ============================== routing ============================== */

	/**
	 * Route from {@code start} to {@code goal}. {@code also} is accepted as a step even when it does not
	 * hold. When the goal is not reached within the budget, the route to the nearest node found is
	 * returned, so the crawler always has somewhere to go.
	 */
	static List<BlockPos> find(Level level, BlockPos start, Vec3 goal, double reach, @Nullable BlockPos also) {
		Map<Long, Double> g = new HashMap<>();
		PriorityQueue<Node> open = new PriorityQueue<>((a, b) -> Double.compare(a.f, b.f));
		// The start carries g 0 and f equal to its straight-line distance, which is also the first
		// nearest distance.
		Node nearest = new Node(start, null, 0, centre(start).m_82554_(goal));
		g.put(start.m_121878_(), 0.0);
		open.add(nearest);
		double nearestDist = nearest.f;

		int expanded = 0;
		while (expanded < BUDGET && !open.isEmpty()) {
			Node n = open.poll();
			expanded++;
			// Stale queue entries: a cell can be queued more than once, and only the copy matching
			// its best recorded cost is expanded.
			if (n.g > g.getOrDefault(n.pos.m_121878_(), Double.MAX_VALUE)) continue;
			double toGoal = centre(n.pos).m_82554_(goal);
			// Reaching within reach of the goal ends the search at once; the remaining budget is
			// not spent.
			if (toGoal < reach) return trace(n);
			// The best so far is remembered by distance, not by f, which also counts the cost taken in.
			if (toGoal < nearestDist) {
				nearestDist = toGoal;
				nearest = n;
			}
			for (Direction[] step : STEPS) {
				BlockPos next = n.pos;
				for (Direction d : step) next = next.m_121945_(d);
				if (Math.abs(next.m_123341_() - start.m_123341_()) > RADIUS
					|| Math.abs(next.m_123343_() - start.m_123343_()) > RADIUS
					|| Math.abs(next.m_123342_() - start.m_123342_()) > HEIGHT) continue;
				// The also cell is exempt from holds, not from the bounds check above.
				if (!holds(level, next) && !next.equals(also)) continue;
				// A diagonal needs a clear corner, or it carries the crawler through a wall.
				if (step.length == 2
					&& !open(level, n.pos.m_121945_(step[0])) && !open(level, n.pos.m_121945_(step[1]))) continue;
				// 1.41 approximates root two, so diagonals cost about their true length and the
				// straight-line heuristic stays admissible.
				double cost = n.g + (step.length == 1 ? 1.0 : 1.41);
				// Equal cost is rejected too, so a cell is never queued twice at the same g.
				if (cost >= g.getOrDefault(next.m_121878_(), Double.MAX_VALUE)) continue;
				g.put(next.m_121878_(), cost);
				open.add(new Node(next, n, cost, cost + centre(next).m_82554_(goal)));
			}
		}
		// With the budget spent or the queue empty, this is the closest cell found; at worst it is
		// just the start, a one-cell route.
		return trace(nearest);
	}

	/** Follows the chain back from {@code end} and returns it start first. */
	private static List<BlockPos> trace(Node end) {
		List<BlockPos> path = new ArrayList<>();
		for (Node at = end; at != null; at = at.from) path.add(at.pos);
		Collections.reverse(path);
		return path;
	}
}
