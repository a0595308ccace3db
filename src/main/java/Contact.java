// The result of one collision probe traced through the tile map.
final class Contact {
    /**
     * All fields start at zero or false, and nothing here resets them between probes.
     */
    boolean hit;
    boolean isTip;
    int surface;
    int hitX;
    int hitY;
    int offsetX;
    int offsetY;
    int normalX;
    int normalY;
    int distSq;
    int tileId;
    int tileCol;
    int tileRow;
}
