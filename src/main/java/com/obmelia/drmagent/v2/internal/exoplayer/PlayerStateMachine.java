/*
 * Tracks a media player's state as a stack and rejects moves that the switch lists below do not
 * allow. The stack starts as NONE. An ordinary move overwrites a stack entry in place, while
 * SEEKING or BUFFERING entered from certain states is pushed on top as a transient state. Passing
 * LAST_PUSHED_STATE pops that transient state and returns to the one beneath it, after checking
 * that the pair is allowed. transition and getPreviousState are synchronized on the instance.
 */
package com.obmelia.drmagent.v2.internal.exoplayer;

import com.obmelia.drmagent.v2.DRMAgentException;
import com.obmelia.drmagent.v2.DRMError;
import com.obmelia.drmagent.v2.internal.logging.DRMAgentLogger;
import com.obmelia.drmagent.v2.internal.util.Preconditions;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

/**
 * The player state stack definition and machine.
 */
public final class PlayerStateMachine {
    /**
     * The different player states for playing.
     */
    public enum PlayerState {
        /**
         * Not a real state: a command to transition that means return to the state under the top
         * of the stack.
         */
        LAST_PUSHED_STATE,
        /**
         * Marker used only inside the allowed-predecessor lists, meaning any current state is
         * accepted.
         */
        WILDCARD,
        /**
         * Bottom of a fresh stack, the only state IDLE may follow, and what getPreviousState
         * returns when nothing lies beneath the top.
         */
        NONE,
        PLAYING,
        PREPARING,
        PREPARED,
        INITIALIZED,
        IDLE,
        STOPPED,
        PAUSED,
        SEEKING,
        BUFFERING,
        COMPLETE,
        END,
        ERROR,
        RELEASING;
    }

    /**
     * Never empty: it begins with NONE and shrinks only through the LAST_PUSHED_STATE pop, which
     * requires two entries. It grows only when a transient SEEKING or BUFFERING state is pushed.
     */
    private Stack<PlayerState> stateStack = new Stack();

    /**
     * A new machine reports NONE, from which only IDLE is accepted.
     */
    public PlayerStateMachine() {
        this.stateStack.push(PlayerState.NONE);
    }

    /**
     * Moves to the given state after validating the transition from the current state.
     * {@link PlayerState#LAST_PUSHED_STATE} pops the top state and returns to the state below it.
     *
     * @param newState the new state
     */
    public final synchronized void transition(PlayerState newState) {

        // First check the compatibility between the previous state and the new one.
        PlayerState pss = this.stateStack.peek();
        List possiblePlayerState;
        Iterator iterator;
        PlayerState playerState = null;

        // Popping needs at least two entries, so that a state remains beneath to return to.
        if (newState==PlayerState.LAST_PUSHED_STATE) {
            Preconditions.checkArgument(this.stateStack.size() >= 2);
            // The pop is undone if the check below throws.
            playerState = this.stateStack.pop();

            // Each list names the states allowed beneath the popped state; the pop is accepted
            // only if the entry now on top is one of them.
            switch (playerState) {
                case END:
                    possiblePlayerState = Collections.singletonList(PlayerState.END);
                    break;
                case ERROR:
                    possiblePlayerState = Collections.singletonList(PlayerState.END);
                    break;
                case RELEASING:
                    possiblePlayerState = Collections.singletonList(PlayerState.END);
                    break;
                case IDLE:
                    possiblePlayerState = Collections.singletonList(PlayerState.INITIALIZED);
                    break;
                case INITIALIZED:
                    possiblePlayerState = Arrays.asList(PlayerState.PREPARING, PlayerState.PREPARED);
                    break;
                case PREPARING:
                    possiblePlayerState = Arrays.asList(PlayerState.PREPARED, PlayerState.PREPARING);
                    break;
                case PREPARED:
                    possiblePlayerState = Arrays.asList(PlayerState.PLAYING, PlayerState.SEEKING,
                            PlayerState.STOPPED, PlayerState.BUFFERING, PlayerState.PREPARED);
                    break;
                case BUFFERING:
                    possiblePlayerState = Arrays.asList(PlayerState.SEEKING, PlayerState.PREPARING,
                            PlayerState.PLAYING, PlayerState.PREPARED, PlayerState.PAUSED);
                    break;
                case PLAYING:
                    possiblePlayerState = Arrays.asList(PlayerState.PLAYING, PlayerState.SEEKING,
                            PlayerState.STOPPED, PlayerState.COMPLETE);
                    break;
                case PAUSED:
                    possiblePlayerState = Arrays.asList(PlayerState.PAUSED, PlayerState.STOPPED,
                            PlayerState.PLAYING, PlayerState.SEEKING, PlayerState.BUFFERING,
                            PlayerState.COMPLETE);
                    break;
                case SEEKING:
                    possiblePlayerState = Arrays.asList(PlayerState.PLAYING, PlayerState.PAUSED,
                            PlayerState.COMPLETE, PlayerState.PREPARED, PlayerState.SEEKING);
                    break;
                case COMPLETE:
                    possiblePlayerState = Arrays.asList(PlayerState.STOPPED, PlayerState.PLAYING);
                    break;
                case STOPPED:
                    possiblePlayerState = Arrays.asList(PlayerState.PREPARING, PlayerState.PREPARED,
                            PlayerState.STOPPED);
                    break;
                default:
                    throw new DRMAgentException("Unknown playerstate: " + playerState,
                            DRMError.INVALID_STATE);
            }

            Preconditions.checkArgument(!this.stateStack.isEmpty());
            // Example: with [PLAYING, SEEKING], SEEKING is popped and PLAYING is on top and in
            // SEEKING's list. The move then continues with PLAYING as the new state, giving the
            // stack [PLAYING].
            PlayerState lowerState = this.stateStack.peek();
            iterator = possiblePlayerState.iterator();

            boolean result = false;
            while (iterator.hasNext()) {
                if (lowerState == (PlayerState) iterator.next()) {
                    result = true;
                    break;
                }
            }
            if (!result) {
                DRMAgentLogger.e("ExoplayerStateMachine", "Invalid state transition " + lowerState + " -> " +
                        playerState);
                this.stateStack.push(playerState);
                throw new DRMAgentException("Invalid state transition " + lowerState + " -> " + playerState,
                        DRMError.INVALID_STATE);
            }

            // Return to the state below the popped one
            newState = lowerState;
        } else {
            // Check for states which are not automatically allowed
            switch (newState) {
                // Each list names the current states from which the new state may be entered,
                // compared against the top of the stack, which may be a transient state. END is
                // reachable only from RELEASING or from END itself.
                case END:
                    possiblePlayerState = Arrays.asList(PlayerState.RELEASING, PlayerState.END);
                    break;
                case ERROR:
                    // Accepted in any state
                    possiblePlayerState = Collections.singletonList(PlayerState.WILDCARD);
                    break;
                case RELEASING:
                    // Accepted in any state
                    possiblePlayerState = Collections.singletonList(PlayerState.WILDCARD);
                    break;
                // IDLE is accepted only from NONE, so only as the first move of a fresh machine.
                case IDLE:
                    possiblePlayerState = Collections.singletonList(PlayerState.NONE);
                    break;
                case INITIALIZED:
                    possiblePlayerState = Collections.singletonList(PlayerState.IDLE);
                    break;
                case PREPARING:
                    possiblePlayerState = Collections.singletonList(PlayerState.INITIALIZED);
                    break;
                case PREPARED:
                    possiblePlayerState = Arrays.asList(PlayerState.INITIALIZED, PlayerState.PREPARING,
                            PlayerState.SEEKING);
                    break;
                case BUFFERING:
                    possiblePlayerState = Arrays.asList(PlayerState.PREPARING, PlayerState.PLAYING,
                            PlayerState.SEEKING, PlayerState.PREPARED, PlayerState.PAUSED);
                    break;
                case PLAYING:
                    possiblePlayerState = Arrays.asList(PlayerState.PLAYING, PlayerState.PREPARED,
                            PlayerState.SEEKING, PlayerState.STOPPED, PlayerState.PAUSED,
                            PlayerState.BUFFERING);
                    break;
                case PAUSED:
                    possiblePlayerState = Arrays.asList(PlayerState.PAUSED, PlayerState.STOPPED,
                            PlayerState.PLAYING, PlayerState.SEEKING, PlayerState.BUFFERING);
                    break;
                case SEEKING:
                    possiblePlayerState = Arrays.asList(PlayerState.PLAYING, PlayerState.PREPARED,
                            PlayerState.PAUSED, PlayerState.COMPLETE, PlayerState.BUFFERING,
                            PlayerState.SEEKING);
                    break;
                case COMPLETE:
                    possiblePlayerState = Arrays.asList(PlayerState.STOPPED, PlayerState.PLAYING, PlayerState.PAUSED);
                    break;
                case STOPPED:
                    possiblePlayerState = Arrays.asList(PlayerState.PREPARING, PlayerState.PREPARED,
                            PlayerState.STOPPED, PlayerState.PLAYING, PlayerState.PAUSED,
                            PlayerState.BUFFERING, PlayerState.SEEKING);
                    break;
                default:
                    throw new DRMAgentException("Unknown playerstate: " + newState, DRMError.INVALID_STATE);
            }

            // A list holding only WILDCARD skips the membership check below.
            if ((possiblePlayerState.size() == 1) && possiblePlayerState.contains(PlayerState.WILDCARD)) {
                DRMAgentLogger.v("ExoplayerStateMachine", "State %s is allowed for any previous state " +
                        "(currently %s)", newState, pss);
            } else {
                boolean allowed = false;
                iterator = possiblePlayerState.iterator();
                while (iterator.hasNext()) {
                    if (pss == (PlayerState) iterator.next()) {
                        allowed = true;
                        break;
                    }
                }
                if (!allowed) {
                    DRMAgentLogger.e("ExoplayerStateMachine", "Invalid state transition " + pss + " -> " + newState);
                    // Nothing has been changed yet on this path, so a rejected move leaves the
                    // stack as it was.
                    throw new DRMAgentException("Invalid state transition " + pss + " -> " + newState,
                            DRMError.INVALID_STATE);
                }
            }
        }

        // Decide whether the new state is pushed on top of the current one as a transient state
        boolean willRaiseTransientState = false;
        // After a pop this is the state beneath the popped one, which equals newState, so the
        // switch below never pushes on that path.
        PlayerState currentState = getCurrentState();

        // SEEKING or BUFFERING entered from PREPARING, PREPARED, PLAYING or PAUSED, and BUFFERING
        // entered from SEEKING, are pushed so that LAST_PUSHED_STATE can later restore the state
        // beneath. Every other pair changes the stack in place.
        switch (currentState) {
            case END:
                break;
            case ERROR:
                break;
            case RELEASING:
                break;
            case IDLE:
                break;
            case INITIALIZED:
                break;
            case PREPARING:
                switch (newState) {
                    case SEEKING:
                        willRaiseTransientState = true;
                        break;
                    case BUFFERING:
                        willRaiseTransientState = true;
                        break;
                }
                break;
            case PREPARED:
                switch (newState) {
                    case SEEKING:
                        willRaiseTransientState = true;
                        break;
                    case BUFFERING:
                        willRaiseTransientState = true;
                        break;
                }
                break;
            case BUFFERING:
                break;
            case PLAYING:
                switch (newState) {
                    case SEEKING:
                        willRaiseTransientState = true;
                        break;
                    case BUFFERING:
                        willRaiseTransientState = true;
                        break;
                }
                break;
            case PAUSED:
                switch (newState) {
                    case SEEKING:
                        willRaiseTransientState = true;
                        break;
                    case BUFFERING:
                        willRaiseTransientState = true;
                        break;
                }
                break;
            case SEEKING:
                switch (newState) {
                    case BUFFERING:
                        willRaiseTransientState = true;
                        break;
                }
                break;
            case COMPLETE:
                break;
            case STOPPED:
                break;
        }

        if (!willRaiseTransientState) {
            // Look down the stack for a state that the new state replaces
            boolean replace = false;
            // Scans from the top down for a state the new one replaces: PLAYING replaces PREPARED,
            // and PAUSED replaces PLAYING. For any other new state the list is empty, and the loop
            // ends with count at -1.
            int count = this.stateStack.size();
            do {
                --count;
                if (count < 0) break;
                PlayerState state = this.stateStack.get(count);
                List replaceableStates;
                switch (newState) {
                    case PLAYING:
                        replaceableStates = Arrays.asList(PlayerState.PREPARED);
                        break;
                    case PAUSED:
                        replaceableStates = Arrays.asList(PlayerState.PLAYING);
                        break;
                    default:
                        replaceableStates = Collections.emptyList();
                }
                replace = replaceableStates.contains(state);
            } while (!replace);

            if (replace) {
                DRMAgentLogger.d("ExoplayerStateMachine", "State replacement: %s -> %s", pss, newState);
                // The replaced entry may lie under the top. Example: [PREPARED, BUFFERING] plus
                // PLAYING gives [PLAYING, BUFFERING], so BUFFERING stays current until
                // LAST_PUSHED_STATE returns to PLAYING.
                this.stateStack.setElementAt(newState, count);
            } else {
                DRMAgentLogger.d("ExoplayerStateMachine", "State transition: %s -> %s", pss, newState);
                // Otherwise the top entry is overwritten and the stack keeps its size, so a
                // non-transient move leaves no trace of the state it left.
                this.stateStack.setElementAt(newState, this.stateStack.size() - 1);
            }
        } else {
            DRMAgentLogger.d("ExoplayerStateMachine", "State %s pushes state %s", newState, pss);
            // Pushing keeps the current state beneath, so [PLAYING] plus SEEKING gives [PLAYING,
            // SEEKING].
            this.stateStack.push(newState);
        }
    }

    /**
     * The top entry, which during a transient state is that state rather than the one beneath it.
     */
    public final PlayerState getCurrentState() {
        return this.stateStack.peek();
    }

    /**
     * The entry beneath the top. It is not the state held before the last move, since ordinary
     * moves overwrite in place. Returns NONE when the stack holds one entry.
     */
    public final synchronized PlayerState getPreviousState() {
        return this.stateStack.size() >= 2
                ? this.stateStack.get(this.stateStack.size() - 2) : PlayerState.NONE;
    }
}
