/*
 * Keeps two bounded stacks of VoxelActions. An editor fills an action with one delta per changed
 * cell and pushes it when the edit ends. Undo and redo then replay the deltas onto the given
 * VoxelVolume and move the action to the other stack, so the same action can go back and forth any
 * number of times.
 */
package com.example.blockfinder.architect.history;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import com.example.blockfinder.architect.model.VoxelVolume;

import net.minecraft.world.level.block.state.BlockState;

/**
 * Undo / redo of canvas edits. Each action holds the cells it changed, and is undone or redone as
 * one step.
 */
public class HistoryManager {
    /**
     * When the undo stack grows past this, its oldest action is discarded, so at most 200 steps
     * can be undone.
     */
    private static final int MAX_ACTIONS = 200;

    public static class VoxelDelta {
        public final int x, y, z;
        public final BlockState oldState, newState;

        public VoxelDelta(int x, int y, int z, BlockState oldState, BlockState newState) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.oldState = oldState;
            this.newState = newState;
        }
    }

    public static class VoxelAction {
        public final String name;
        public final List<VoxelDelta> deltas = new ArrayList<>();

        public VoxelAction(String name) { this.name = name; }

        public void addDelta(int x, int y, int z, BlockState oldState, BlockState newState) {
            deltas.add(new VoxelDelta(x, y, z, oldState, newState));
        }

        public boolean isEmpty() { return deltas.isEmpty(); }
    }

    private final Deque<VoxelAction> undoStack = new ArrayDeque<>();
    private final Deque<VoxelAction> redoStack = new ArrayDeque<>();

    /** Records a finished action; an empty one is dropped. A new action ends the redo branch. */
    public void pushAction(VoxelAction action) {
        if (action == null || action.isEmpty()) return;
        undoStack.push(action);
        // push adds at the head, so removeLast drops the oldest action, not the newest.
        if (undoStack.size() > MAX_ACTIONS) undoStack.removeLast();
        // A new edit after an undo discards the undone actions, since their deltas were recorded
        // against cells that the new edit may have changed.
        redoStack.clear();
    }

    public boolean undo(VoxelVolume volume) {
        if (undoStack.isEmpty()) return false;
        VoxelAction action = undoStack.pop();
        // Backwards, so a cell changed twice in one action ends at its first old state.
        for (int i = action.deltas.size() - 1; i >= 0; i--) {
            VoxelDelta d = action.deltas.get(i);
            volume.setBlock(d.x, d.y, d.z, d.oldState);
        }
        // The same action object, with its deltas, moves to the redo stack, so redo replays
        // exactly what undo reverted.
        redoStack.push(action);
        return true;
    }

    public boolean redo(VoxelVolume volume) {
        if (redoStack.isEmpty()) return false;
        VoxelAction action = redoStack.pop();
        // Forward order, so a cell changed twice within one action ends at its last new state.
        for (VoxelDelta d : action.deltas) volume.setBlock(d.x, d.y, d.z, d.newState);
        undoStack.push(action);
        return true;
    }

    /**
     * Null when the stack is empty.
     */
    public String peekUndoName() { return undoStack.isEmpty() ? null : undoStack.peek().name; }

    public String peekRedoName() { return redoStack.isEmpty() ? null : redoStack.peek().name; }

    public void clear() {
        undoStack.clear();
        redoStack.clear();
    }
}
