package com.melnovex;

/**
 * One queued touch for the engine: the type (1 begin, 2 move, 3 end), the position, the finger
 * slot and the pointer count.
 */
public class MotionEventEx {
    /**
     * For example, a second finger down at (30, 40) is event 1, index 1, count 2. The engine gets
     * it as "1 30.0 40.0 1 2".
     */
    public int event;
    public float x;
    public float y;
    public int index;
    public int count;

    public MotionEventEx(int event, float x, float y, int index, int count) {
        this.event = event;
        this.x = x;
        this.y = y;
        this.index = index;
        this.count = count;
    }
}
