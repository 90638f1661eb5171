package com.renvinor.utils;

import java.util.ArrayList;
import java.util.List;

import com.renvinor.components.Envelope;

/**
 * Spatial index of objects by their envelopes. Each object sits in the smallest node that holds
 * its whole envelope; nodes are split down to minSize. The root grows to hold what is inserted.
 * Not thread safe.
 */
public class Quadtree<T> {
	/**
	 * Index i of envelopes belongs to index i of objects; both lists always change together. Child
	 * index: +1 is the right half (x + half), +2 the upper half (y + half).
	 */
	private static class Node<T> {
		final double minX, minY, size;
		final List<Envelope> envelopes = new ArrayList<Envelope>();
		final List<T> objects = new ArrayList<T>();
		@SuppressWarnings("unchecked")
		final Node<T>[] children = new Node[4];

		Node(double minX, double minY, double size) {
			this.minX = minX;
			this.minY = minY;
			this.size = size;
		}

		boolean contains(Envelope env) {
			// Closed bounds: an envelope lying exactly on the node edge still fits.
			return env.minX >= minX && env.maxX <= minX + size && env.minY >= minY && env.maxY <= minY + size;
		}

		boolean intersects(Envelope env) {
			// Touching edges count as meeting.
			return env.minX <= minX + size && env.maxX >= minX && env.minY <= minY + size && env.maxY >= minY;
		}
	}

	private final double minSize;
	private Node<T> root;
	/** Objects with envelopes that are not finite, kept outside the tree. */
	private final Node<T> unbounded = new Node<T>(0, 0, 0);

	public Quadtree(double minSize) {
		this.minSize = minSize;
	}

	public void clear() {
		root = null;
		unbounded.envelopes.clear();
		unbounded.objects.clear();
	}

	public void insert(Envelope envelope, T object) {
		Node<T> node = findNode(envelope, true);
		node.envelopes.add(envelope);
		node.objects.add(object);
	}

	/**
	 * Removes the object inserted with this envelope; returns false when it is not there.
	 */
	public boolean remove(Envelope envelope, T object) {
		Node<T> node = findNode(envelope, false);
		// Searching by the given envelope never grows the tree, because create is false.
		if (node != null && removeFrom(node, object)) {
			return true;
		}
		// The envelope differs from the inserted one: look everywhere.
		return removeAnywhere(root, object) || removeFrom(unbounded, object);
	}

	/**
	 * Objects whose envelopes meet the given one (edges count), in a new list.
	 */
	public List<T> query(Envelope envelope) {
		List<T> result = new ArrayList<T>();
		query(root, envelope, result);
		collect(unbounded, envelope, result);
		return result;
	}

	/**
	 * All objects, in a new list.
	 */
	public List<T> getAll() {
		List<T> result = new ArrayList<T>();
		getAll(root, result);
		result.addAll(unbounded.objects);
		return result;
	}

	private static boolean isFinite(Envelope env) {
		return Double.isFinite(env.minX) && Double.isFinite(env.maxX) && Double.isFinite(env.minY) && Double.isFinite(env.maxY);
	}

	/**
	 * The node that holds (or would hold) objects with this envelope; with create, the tree grows
	 * and splits to make it.
	 */
	private Node<T> findNode(Envelope env, boolean create) {
		if (!isFinite(env)) {
			return unbounded;
		}
		if (root == null) {
			if (!create) {
				return null;
			}
			// The root side is the larger envelope extent, at least minSize. Example: an envelope
			// 3 wide and 5 high with minSize 2 gives a side of 5. A point with minSize 0 gets side
			// 1, so doubling can still grow it.
			double size = Math.max(minSize, Math.max(env.maxX - env.minX, env.maxY - env.minY));
			if (size <= 0) {
				size = 1;
			}
			root = new Node<T>(env.minX, env.minY, size);
		}
		while (!root.contains(env)) {
			if (!create) {
				return null;
			}
			// Double the root towards the envelope; the old root becomes one quadrant.
			boolean left = env.minX < root.minX;
			boolean down = env.minY < root.minY;
			Node<T> newRoot = new Node<T>(left ? root.minX - root.size : root.minX, down ? root.minY - root.size : root.minY, root.size * 2);
			newRoot.children[(left ? 1 : 0) + (down ? 2 : 0)] = root;
			root = newRoot;
		}
		Node<T> node = root;
		// Descends while a quadrant is still at least minSize. It stops at the first node whose
		// quadrant lines the envelope crosses, so large envelopes stay near the root.
		while (node.size / 2 >= minSize) {
			double half = node.size / 2;
			int index = -1;
			for (int i = 0; i < 4 && index < 0; i++) {
				double x = node.minX + (i % 2) * half;
				double y = node.minY + (i / 2) * half;
				if (env.minX >= x && env.maxX <= x + half && env.minY >= y && env.maxY <= y + half) {
					index = i;
				}
			}
			if (index < 0) {
				break;
			}
			if (node.children[index] == null) {
				// With create off, a missing child means nothing was stored with this envelope.
				if (!create) {
					return null;
				}
				node.children[index] = new Node<T>(node.minX + (index % 2) * half, node.minY + (index / 2) * half, half);
			}
			node = node.children[index];
		}
		return node;
	}

	private boolean removeFrom(Node<T> node, T object) {
		for (int i = 0; i < node.objects.size(); i++) {
			// Matches by identity, not equals, and removes only the first match.
			if (node.objects.get(i) == object) {
				node.objects.remove(i);
				node.envelopes.remove(i);
				return true;
			}
		}
		return false;
	}

	private boolean removeAnywhere(Node<T> node, T object) {
		if (node == null) {
			return false;
		}
		if (removeFrom(node, object)) {
			return true;
		}
		for (Node<T> child : node.children) {
			if (removeAnywhere(child, object)) {
				return true;
			}
		}
		return false;
	}

	private void query(Node<T> node, Envelope env, List<T> result) {
		// Skipping a node that does not meet the query is valid because every stored envelope lies
		// inside its own node.
		if (node == null || !node.intersects(env)) {
			return;
		}
		collect(node, env, result);
		for (Node<T> child : node.children) {
			query(child, env, result);
		}
	}

	private static <T> void collect(Node<T> node, Envelope env, List<T> result) {
		for (int i = 0; i < node.objects.size(); i++) {
			if (node.envelopes.get(i).intersects(env)) {
				result.add(node.objects.get(i));
			}
		}
	}

	private void getAll(Node<T> node, List<T> result) {
		if (node == null) {
			return;
		}
		result.addAll(node.objects);
		for (Node<T> child : node.children) {
			getAll(child, result);
		}
	}
}
