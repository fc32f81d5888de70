/*
 * Holds static screen geometry and a platform code, all filled by detectScreen. It reads the size
 * from a throwaway full-screen canvas and derives offsets that centre a 128-by-130 area. It sets
 * platformId to 1 when the Platform system property contains a listed name, otherwise 2.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class ScreenInfo
{
        static int screenHeight;
        static int screenWidth;

        static int offsetY;
        static int offsetX;

        /**
         * 2 by default, 1 when the platform name contains an entry of knownPlatforms.
         */
        public static int platformId;
        static String platformName;

        /**
         * Substrings matched with indexOf against the Platform property.
         */
        private static final String[] knownPlatforms = new String[]{"Nokia7650"};

        ScreenInfo()
        {
                detectScreen();
        }

        static void detectScreen()
        {
                // Throwaway canvas, only used to read the screen size
                Canvas canvas = new BaseCanvas()
                {
                        protected void renderFrame(Graphics g)
                        {
                        }
                };

                // A missing property is treated as "T720", which contains no listed name, so
                // platformId stays 2.
                String platformName = System.getProperty("Platform");
                if (platformName == null)
                {
                        platformName = "T720";
                }

                if ("microJBlend emulator".equals(platformName))
                {
                        screenWidth = canvas.getWidth();
                        screenHeight = canvas.getHeight();
                        // Centres a 128-pixel width: width 176 gives (176 - 128) / 2 = 24, and a
                        // screen narrower than 128 gives a negative offset.
                        offsetX = (screenWidth - 128) / 2;
                }
                else
                {
                        screenWidth = canvas.getWidth();
                        screenHeight = canvas.getHeight();
                        offsetX = (screenWidth - 128) / 2;
                }

                System.gc();
                if (screenHeight > 130)
                {
                        // Height 208 gives (208 - 130) / 2 = 39; screens 130 high or less get 0.
                        offsetY = (screenHeight - 130) / 2;
                }
                else
                {
                        offsetY = 0;
                }

                platformId = 2;
                ScreenInfo.platformName = platformName;

                if (ScreenInfo.platformName == null)
                {
                        return;
                }

                for (int i = 0; i < knownPlatforms.length; i++)
                {
                        // The first match sets 1 and ends the search.
                        if (ScreenInfo.platformName.indexOf(knownPlatforms[i]) >= 0)
                        {
                                platformId = 1;
                                break;
                        }
                }
        }
}
