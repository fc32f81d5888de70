/*
 * Turns raw key events into queued key presses, a mask of held keys and per-call actions with
 * auto-repeat, and paints frames through a content hook. Key callbacks from BaseCanvas go through
 * mapKey to an internal index from 1 to 22. Presses are appended to a static ring buffer, and
 * every press, repeat or release updates the static pendingKeys mask through keyBits. Each
 * updateAction call takes one queued key and a snapshot of the mask, then decides action and
 * pressedAction. The queue, the mask and the paint timestamp are static, so all instances share
 * them. It also decodes images from a stream that starts with a two-field header.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ActionCanvas extends BaseCanvas implements Runnable
{
        /**
         * Snapshot of pendingKeys taken by updateAction, one bit per key as assigned by keyBits.
         */
        protected int keys;
        /**
         * Key index of a fresh press taken from the queue by the last updateAction, or 0;
         * auto-repeat never sets it.
         */
        protected int pressedAction;
        /**
         * Key index from the last updateAction, set either by a fresh press or by auto-repeat, and
         * 0 otherwise.
         */
        protected int action;
        /**
         * Mask seen by the previous updateAction; repeat counting goes on only while the mask
         * stays equal to it.
         */
        private int lastKeys = 0;

        /**
         * Counts consecutive updateAction calls with the same non-zero mask and no queued press; a
         * press or a change of mask resets it to 0.
         */
        public int repeatCount = 0;
        static long lastPaintTime = 0L;
        /**
         * Gap in milliseconds between renderFrame calls after which the held-key mask is cleared.
         */
        static long idleTimeout = 1000L;

        boolean running;
        /**
         * Reset to 0 on every renderFrame.
         */
        int frameCount;

        int tick = 0;

        // Bit in the pressed-keys mask for each internal key index
        static final int[] keyBits = new int[]{0, 1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 65536, 8192, 16384, 4096, 32768, 131072, 262144, 524288, 0, 0};
        /**
         * Ring buffer of pending key presses; head and tail wrap with & 31, and head == tail means
         * empty.
         */
        static int[] keyQueue = new int[32];
        static int queueHead = 0;
        static int queueTail = 0;

        /**
         * Bitmask of keys currently held, shared by all instances; set on press and repeat,
         * cleared on release, by clearQueue and after an idle gap in renderFrame.
         */
        public static int pendingKeys;

        /**
         * When true, renderFrame still updates its timing state but skips paintContent.
         */
        static boolean skipRender = false;

        ActionCanvas()
        {
                this.running = false;
                // Sets platformId to 2 whatever ScreenInfo.detectScreen chose before.
                ScreenInfo.platformId = 2;
        }

        private void resetTick()
        {
                this.tick = 0;
        }

        public void onStart()
        {
        }

        public void onUpdate()
        {
        }

        public void run()
        {
                // Calls the tick reset, then onStart, then onUpdate, each once, and returns after
                // onUpdate.
                this.resetTick();
                this.onStart();
                this.onUpdate();
        }

        protected void renderFrame(Graphics graphics)
        {
                // Example: previous paint at 5000 ms and now 6200 ms gives 5000 + 1000 < 6200, so
                // every held key is treated as released.
                if (lastPaintTime + idleTimeout < System.currentTimeMillis())
                {
                        pendingKeys = 0;
                }

                // Updated even when skipRender is set, so the gap is always measured from the last
                // renderFrame call.
                lastPaintTime = System.currentTimeMillis();
                this.frameCount = 0;
                if (skipRender)
                {
                        return;
                }

                this.paintContent(graphics);
        }

        public void paintContent(Graphics g)
        {
        }

        /**
         * Overrides BaseCanvas.mapKey with another numbering: 0 is unknown, 1–12 are digits 0–9,
         * star and pound, 13–17 are fire and the four directions, 18–20 are codes -6, -7 and -5,
         * and 22 is code 0. The BaseCanvas key callbacks call mapKey virtually, so keyMask uses
         * this numbering too. Each result indexes keyBits, so it must stay within 0–22.
         */
        protected synchronized int mapKey(int keyCode)
        {
                int result = 0;
                if (keyCode == 0)
                {
                        result = 22;
                }
                else if (keyCode == KEY_NUM0)
                {
                        result = 1;
                }
                else if (keyCode == KEY_NUM1)
                {
                        result = 2;
                }
                else if (keyCode == KEY_NUM2)
                {
                        result = 3;
                }
                else if (keyCode == KEY_NUM3)
                {
                        result = 4;
                }
                else if (keyCode == KEY_NUM4)
                {
                        result = 5;
                }
                else if (keyCode == KEY_NUM5)
                {
                        result = 6;
                }
                else if (keyCode == KEY_NUM6)
                {
                        result = 7;
                }
                else if (keyCode == KEY_NUM7)
                {
                        result = 8;
                }
                else if (keyCode == KEY_NUM8)
                {
                        result = 9;
                }
                else if (keyCode == KEY_NUM9)
                {
                        result = 10;
                }
                else if (keyCode == KEY_STAR)
                {
                        result = 11;
                }
                else if (keyCode == KEY_POUND)
                {
                        result = 12;
                }
                else if (keyCode == -6)
                {
                        result = 18;
                }
                else if (keyCode == -7)
                {
                        result = 19;
                }
                else if (keyCode == -5)
                {
                        result = 20;
                }
                else if (keyCode == -10)
                {
                        result = 13;
                }
                else
                {
                        // Codes not matched above fall back to the device game action; a game
                        // action other than these five leaves 0, and the event is ignored.
                        int gameActionId = this.getGameAction(keyCode);
                        if (gameActionId == FIRE)
                        {
                                result = 13;
                        }
                        else if (gameActionId == UP)
                        {
                                result = 16;
                        }
                        else if (gameActionId == DOWN)
                        {
                                result = 17;
                        }
                        else if (gameActionId == LEFT)
                        {
                                result = 14;
                        }
                        else if (gameActionId == RIGHT)
                        {
                                result = 15;
                        }
                }

                return result;
        }

        protected synchronized void onKeyDown(int keyCode)
        {
                // Unknown keys (0) are neither queued nor added to the mask.
                int key = this.mapKey(keyCode);
                if (key != 0)
                {
                        // Only presses are queued, and the mask bit lets updateAction auto-repeat
                        // while the key stays down. Index 22 has bit 0 in keyBits, so it is queued
                        // but leaves the mask unchanged.
                        enqueueKey(key);
                        pendingKeys |= keyBits[key];
                }
        }

        protected synchronized void onKeyUp(int keyCode)
        {
                int key = this.mapKey(keyCode);
                if (key != 0)
                {
                        // A release only clears the bit; a press already queued is still handed
                        // out by pollKey.
                        pendingKeys &= ~keyBits[key];
                }
        }

        protected synchronized void onKeyRepeat(int keyCode)
        {
                int key = this.mapKey(keyCode);
                if (key != 0)
                {
                        // Repeat events only refresh the bit and are not queued, so repeats come
                        // from the counter in updateAction.
                        pendingKeys |= keyBits[key];
                }
        }

        /**
         * Returns 0 when empty; onKeyDown only queues non-zero keys, so 0 is never confused with a
         * key.
         */
        int pollKey()
        {
                if (queueHead == queueTail)
                {
                        return 0;
                }
                else
                {
                        int key = keyQueue[queueHead++];
                        // Wraps to slot 0 after reading slot 31.
                        queueHead &= 31;
                        return key;
                }
        }

        void clearQueue()
        {
                // Drops every queued press by moving head onto tail, and forgets held keys.
                queueHead = queueTail;
                pendingKeys = 0;
        }

        // Adds a key to the 32-slot ring buffer unless it is nearly full
        void enqueueKey(int key)
        {
                // Fill level is (tail - head) & 31. Example: head 5 and tail 3 give 30, so the
                // press is dropped. Up to 30 entries are kept, and a dropped press still gets its
                // mask bit set by onKeyDown.
                int head = queueHead & 31;

                if ((queueTail - head & 31) < 30)
                {
                        keyQueue[queueTail++] = key;
                        queueTail &= 31;
                }
        }

        /**
         * A queued press wins over repeat. Otherwise a repeat fires once the same mask has been
         * seen for repeatDelay calls, then every repeatInterval calls, or on every call when
         * repeatInterval is 0. Example: delay 5 and interval 3 fire at counts 5, 8 and 11, counted
         * from the call that took the press.
         */
        protected void updateAction(int repeatDelay, int repeatInterval)
        {
                int queuedKey = this.pollKey();
                this.keys = pendingKeys;
                this.action = 0;
                this.pressedAction = 0;
                // A queued press resets the counter, so holding that key starts the full delay
                // again.
                if (queuedKey != 0)
                {
                        this.action = queuedKey;
                        this.pressedAction = queuedKey;
                        this.repeatCount = 0;
                }
                else if (this.keys != 0 && this.keys == this.lastKeys)
                {
                        ++this.repeatCount;
                        if (this.repeatCount >= repeatDelay && (repeatInterval == 0 || (this.repeatCount - repeatDelay) % repeatInterval == 0))
                        {
                                // When several bits are held, each later test overwrites action,
                                // so the last match in this order wins. Example: keys with bits 1
                                // and 16 held give action 5.
                                if ((this.keys & 1) != 0)
                                {
                                        this.action = 1;
                                }

                                if ((this.keys & 2) != 0)
                                {
                                        this.action = 2;
                                }

                                if ((this.keys & 4) != 0)
                                {
                                        this.action = 3;
                                }

                                if ((this.keys & 8) != 0)
                                {
                                        this.action = 4;
                                }

                                if ((this.keys & 16) != 0)
                                {
                                        this.action = 5;
                                }

                                if ((this.keys & 32) != 0)
                                {
                                        this.action = 6;
                                }

                                if ((this.keys & 64) != 0)
                                {
                                        this.action = 7;
                                }

                                if ((this.keys & 128) != 0)
                                {
                                        this.action = 8;
                                }

                                if ((this.keys & 256) != 0)
                                {
                                        this.action = 9;
                                }

                                if ((this.keys & 512) != 0)
                                {
                                        this.action = 10;
                                }

                                if ((this.keys & 1024) != 0)
                                {
                                        this.action = 11;
                                }

                                if ((this.keys & 2048) != 0)
                                {
                                        this.action = 12;
                                }

                                // Bits are tested in a different order from the indices, because
                                // keyBits assigns 4096 to 16, 8192 to 14, 16384 to 15, 32768 to 17
                                // and 65536 to 13; each test maps the bit back to its index.
                                if ((this.keys & 4096) != 0)
                                {
                                        this.action = 16;
                                }

                                if ((this.keys & 8192) != 0)
                                {
                                        this.action = 14;
                                }

                                if ((this.keys & 16384) != 0)
                                {
                                        this.action = 15;
                                }

                                if ((this.keys & 32768) != 0)
                                {
                                        this.action = 17;
                                }

                                if ((this.keys & 65536) != 0)
                                {
                                        this.action = 13;
                                }

                                if ((this.keys & 131072) != 0)
                                {
                                        this.action = 18;
                                }

                                if ((this.keys & 262144) != 0)
                                {
                                        this.action = 19;
                                }

                                if ((this.keys & 524288) != 0)
                                {
                                        this.action = 20;
                                }

                                if ((this.keys & 1048576) != 0)
                                {
                                        this.action = 21;
                                }
                        }
                }
                else
                {
                        // Mask empty or changed, so counting restarts and a new combination waits
                        // the full repeatDelay.
                        this.repeatCount = 0;
                }

                // Kept for the comparison in the next call.
                this.lastKeys = this.keys;
        }

        /**
         * Reads two big-endian unsigned 16-bit values, offset then length, reads the next length
         * bytes into buffer at offset, and decodes the image from buffer[0, offset + length). The
         * first offset bytes therefore come from whatever the caller left in buffer. Example:
         * offset 16 and length 256 decode bytes 0 to 271, so buffer needs at least 272 bytes.
         */
        Image readImage(InputStream is, byte[] buffer)
        {
                try
                {
                        int offset = (is.read() << 8) + is.read();
                        int length = (is.read() << 8) + is.read();
                        new DataInputStream(is).readFully(buffer, offset, length);
                        return Image.createImage(buffer, 0, offset + length);
                }
                catch (Exception e)
                {
                }

                // Any exception, such as a short stream or a buffer too small, yields null.
                return null;
        }
}
