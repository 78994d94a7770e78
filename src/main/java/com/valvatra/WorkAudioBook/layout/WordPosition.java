package com.valvatra.WorkAudioBook.layout;

/**
     * Structure to keep data about single word position
     */
    public final class WordPosition
    {
        /**
         * Stores the given flags object itself, not a copy.
         */
        public WordPosition(int position, WordFlags flags)
        {
            this.position = position;
            this.flags = flags;
        }
        public int position;
        public WordFlags flags;
    }
