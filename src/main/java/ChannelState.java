// The animation playback of one rider: frame, tick and the crossfade from the previous frame.
final class ChannelState {
    int animType;
    int totalTicks;
    int frameCount;
    int baseFrame;
    int frame;
    int tick;
    boolean startFacing;
    int blend;
    boolean shifted;
    /**
     * The prev fields keep the frame shown before, which blend crossfades from.
     */
    int prevX;
    int prevY;
    int prevFrame;
    boolean prevShifted;
    int prevBaseFrame;
    int prevFrameCount;
}
