/*
 * Packs a word's style into one int: the low three bits hold a height from 0 to 7, and single bits
 * hold bold, italic, underline, no-line-break and no-page-break. Every setter changes only its own
 * bits, so setting one flag leaves the others intact. mergeFrom adopts another word's flags as a
 * whole but keeps either word's no-break bits. toString prints the set flags in a short bracketed
 * form.
 */
package com.valvatra.WorkAudioBook.layout;

/**
     * Flag container for words in subtitle
     */
    public final class WordFlags
    {
        public WordFlags()
        {
            bits = 0;
        }

        /**
         * bits starts at its default of 0 here, so only the no-line-break bit can end up set.
         */
        public WordFlags(boolean noLineBreak)
        {
            setNoLineBreak(noLineBreak);
        }

        public WordFlags(WordFlags flags)
        {
            bits = flags.bits;
        }

        public WordFlags(WordFlags flags, boolean noLineBreak)
        {
            bits = flags.bits;
            setNoLineBreak(noLineBreak);
        }

        public void mergeFrom(WordFlags flags)
        {
            boolean noLineBreak = isNoLineBreak() | flags.isNoLineBreak();
            boolean noPageBreak = isNoPageBreak() | flags.isNoPageBreak();
            // Height and style come from flags, while the two no-break bits were ORed above, e.g.
            // this with NL merged with a plain bold word gives bold plus NL.
            bits = flags.bits;
            setNoLineBreak(noLineBreak);
            setNoPageBreak(noPageBreak);
        }

        public int getHeight()
        {
            // Always returns 0 to 7, since only three bits are kept.
            return bits & 0x07;
        }

        public void setHeight(int height)
        {
            // Only the low three bits of height are stored, so 9 stores as 1 and -1 stores as 7.
            bits = (bits & (~0x07)) | (height & 0x07);
        }

        public boolean isBold()
        {
            return (bits & 0x08) != 0;
        }

        public void setBold(boolean value)
        {
            if (value)
            {
                bits |= 0x08;
            }
            else
            {
                bits &= ~0x08;
            }
        }

        public boolean isItalic()
        {
            return (bits & 0x10) != 0;
        }

        public void setItalic(boolean value)
        {
            if (value)
            {
                bits |= 0x10;
            }
            else
            {
                bits &= ~0x10;
            }
        }

        public boolean isUnderline()
        {
            return (bits & 0x20) != 0;
        }

        public void setUnderline(boolean value)
        {
            if (value)
            {
                bits |= 0x20;
            }
            else
            {
                bits &= ~0x20;
            }
        }

        public boolean isNoLineBreak()
        {
            return (bits & 0x40) != 0;
        }

        public void setNoLineBreak(boolean value)
        {
            if (value)
            {
                bits |= 0x40;
            }
            else
            {
                bits &= ~0x40;
            }
        }

        public boolean isNoPageBreak()
        {
            return (bits & 0x80) != 0;
        }

        public void setNoPageBreak(boolean value)
        {
            if (value)
            {
                bits |= 0x80;
            }
            else
            {
                bits &= ~0x80;
            }
        }

        private int bits;

        public String toString()
        {
            StringBuilder sb = new StringBuilder();
            sb.append("[");
            if (getHeight() > 0)
            {
                sb.append(" H"); sb.append(getHeight());
            }
            // When both no-break bits are set, only NP is printed and NL is hidden.
            if (isNoPageBreak())
            {
                sb.append(" NP");
            }
            else if (isNoLineBreak())
            {
                sb.append(" NL");
            }
            if (isBold())
            {
                sb.append(" B");
            }
            if (isItalic())
            {
                sb.append(" I");
            }
            if (isUnderline())
            {
                sb.append(" U");
            }
            sb.append(" ]");
            return sb.toString();
        }
    }
