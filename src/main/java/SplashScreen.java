/*
 * Draws the start-up screens of a MIDP application: a splash image, a logo screen that combines an
 * image with a bitmap packed as run-length rows, and a progress bar. setScreenSize stores half the
 * screen size in static fields, so it must run before drawProgress reads them; drawLogo and
 * drawProgressBar take the half sizes as arguments instead.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashScreen {
    // logo bitmap as rows of runs: each entry is (gap << 8) | length, -1 ends a row
    static final int[] logoRuns = {
        12294,3333,260,5125,-1,1557,2323,1540,268,2068,-1,1303,1806,771,1288,771,
        259,1805,518,-1,1282,4866,1795,3842,1027,261,770,773,1026,2051,514,514,-1,1282,4866,1794,
        3843,771,516,1027,517,1026,2306,514,515,-1,1282,4611,1539,1285,772,1027,515,1538,1282,
        1026,2051,515,259,-1,1288,1034,1794,1037,1542,1794,1282,1031,516,519,-1,1288,1033,2050,
        773,517,2054,1546,1031,261,774,-1,1283,4098,1795,772,775,1288,1035,775,514,1539,258,-1,
        1282,4354,1794,1028,776,771,771,771,1538,1026,515,514,1287,-1,1027,4099,1794,4099,770,
        1027,770,1539,1026,1794,1282,259,-1,1027,4098,1795,4098,1027,770,1029,770,1282,1796,1794,
        -1,1026,1034,770,1794,260,2306,258,1284,258,258,261,515,1283,1285,1539,-1,1026,1034,770,
        1802,1031,1542,258,267,1027,1027,258,1539,-1,1026,4354,1802,776,1542,261,516,258,1282,
        1027,259,1027,-1,1026,4354,1795,772,515,770,1794,258,516,1795,1282,1282,259,773,-1,771,
        4099,1539,1028,514,1027,1286,263,772,1283,1285,774,-1,770,1034,770,1794,1028,770,1282,
        1027,258,514,515,772,1027,1795,1026,514,-1,770,1034,770,1539,1028,771,1026,771,259,259,
        515,770,1283,770,770,2306,-1,770,4354,1283,1027,1283,1026,770,514,259,771,770,1282,1027,
        259,2051,-1,770,4354,1282,1027,1539,1026,770,514,258,1026,1026,1282,775,515,1026,-1,770,
        4099,1289,1285,515,770,514,258,771,771,1283,263,517,515,-1,788,1814,1044,1542,781,-1,
        787,2562,776,516,1554,2052,1284,517,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,4610,6657,770,
        6147,3074,-1,4609,258,2049,3587,514,5890,257,2561,514,-1,4355,2561,3329,257,516,1539,769,
        1537,515,2562,516,-1,3843,257,2561,1026,2310,2050,769,1538,516,1797,259,-1,3843,258,1537,
        263,2052,259,1793,257,515,1025,518,1795,514,-1,4356,1793,257,257,513,1539,258,260,1281,
        261,257,1026,513,257,257,1539,260,-1,4100,2049,258,769,2306,516,1030,257,257,1282,259,
        257,1537,257,516,-1,4353,260,1283,770,2050,769,258,1283,257,257,257,1281,513,259,2052,
        -1,4101,258,1538,261,1538,1026,1793,260,257,1537,259,257,2049,261,-1,3842,258,258,1027,
        514,2817,771,1794,515,1538,257,259,2049,258,258,-1,3842,513,2049,4866,3073,513,1537,257,
        258,257,2049,516,-1,4865,6913,7684,1537,513,-1
    };
    /**
     * w and h hold the screen centre; progressMax must be nonzero before drawProgress runs.
     */
    static int w, h, progressMax, progressValue;
    static boolean logoDrawn = false;
    static boolean progressDrawn = false;
    SplashScreen(){}
    /**
     * A 128x160 screen stores w=64 and h=80.
     */
    static void setScreenSize(int w, int h){SplashScreen.w = w/2;SplashScreen.h = h/2;}
    static void drawSplash(Graphics g){        
        // Cancels any translation left on the Graphics so the coordinates below are absolute.
        g.translate(0-g.getTranslateX(), 0-g.getTranslateY());
        g.setColor(0xffffff);
        g.fillRect(0, 0, 128,128);
        // If createImage throws, the exception is swallowed and only the white square shows; the
        // image is not kept, and the gc call asks for its memory to be reclaimed.
        try {
            g.drawImage(Image.createImage("/splash_1_2.png"), 5, 15, Graphics.LEFT|Graphics.TOP);
            System.gc();
        } catch (Exception e) {
        }


    }
    static void drawLogo(Graphics g, int w, int h){
        int x=0;
        int y=0;
        g.translate(0-g.getTranslateX(), 0-g.getTranslateY());
        g.setColor(0xffffff);
        g.fillRect(0, 0, w*2, h*2);
        try{
            g.drawImage(Image.createImage("/100logo.png"), 2, 2, Graphics.LEFT|Graphics.TOP);
        }catch(Exception e){}

        // Offsets from the centre: with w=64 and h=80 the bitmap starts at x=9, y=93.
        x = w-58+3;
        y = h-34+32+15;
        drawRuns(g, logoRuns, x, y, 0x44ABD1);



        logoDrawn=true;

    }
    /**
     * Each row is drawn as horizontal lines in colour co, starting at dx, one pixel lower than the
     * last row. A run with gap 2 and length 4 moves x right by 2, draws pixels x to x+3, then
     * leaves x just after them.
     */
    static void drawRuns(Graphics g, int[] runs, int dx, int dy, int co){
        int x = dx;
        int y = dy;
        int i=0;

        g.setColor(co);
        // The for increment steps over the -1 that ended the inner loop; consecutive -1 entries
        // give empty rows but still advance y. The array must end with -1.
        for(i=0;i<runs.length;i++){
 
            while( runs[i]!=-1){

                x+=(runs[i]>>8);
                
                g.drawLine(x, y, x+(runs[i]&0xFF)-1, y);
                x+=(runs[i]&0xFF);
                i++;
            }
            y++;
            x=dx;
        }

    }
    static void drawProgress(Graphics g){
        // Integer percentage, e.g. 3 of 12 gives 25.
        int progress = progressValue*100/progressMax;

 
        SplashScreen.drawProgressBar(g, w, h, progress);
    }
    /**
     * The track spans the screen width minus 10 pixels on each side, 41 pixels below the centre.
     * With w=64 it is 108 wide and 25% fills 26 pixels; at 0% the fill width is -1, so nothing is
     * drawn.
     */
    static void drawProgressBar(Graphics g, int w, int h, int progress){
		
        int padding=10;
        g.setColor(0x664444);
        g.fillRect(padding, h+41, ((w*2)-(padding*2)), 4);
        g.setColor(0x4488AA);
        g.drawRect(padding-1, h+41,(((w*2)-(padding*2))), 4);
        g.setColor(0x6666FF);
        g.fillRect(padding, h+42, (((w*2)-(padding*2))*progress/100)-1, 3);
        progressDrawn=true;

    }
}
