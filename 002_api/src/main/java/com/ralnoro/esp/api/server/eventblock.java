/*
 * Declares the contract for an event block: its type, count, origin system, port, message ID,
 * transaction ID, indexed events, copying and serialization to bytes.
 */
package com.ralnoro.esp.api.server;

import java.nio.ByteBuffer;

public interface eventblock {
    public enum EventBlockType {
        ebt_NORMAL(0), ebt_TRANS(1), ebt_TIMER(2), ebt_TAGTOKEN(3), ebt_SNAPSHOT(4), ebt_SNAPSHOT_LAST(5);
        private int value;

        EventBlockType(int key) { this.value = key; }

        /**
         * Looks up by declaration position, which matches the keys 0 to 5. Any key outside that
         * range throws from the array index.
         */
        public static EventBlockType convert(int key) { return values()[key]; }
        public int getValue() { return value; }
        public void setValue(int value) { this.value = value; }
    }

    public int getSize();
    public EventBlockType getType();
    public void setType(EventBlockType type);
    public int getOrigSystem();
    public void setOrigSystem(int origSystem);
    public int getOrigPort();
    public void setOrigPort(int origPort);
    public long getMessageID();
    public void setMessageID(long messageID);
    public long getTID();
    public event getEvent(int index);
    public eventblock copy();
    public ByteBuffer serialize();
};
