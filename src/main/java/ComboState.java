// The tricks, combo and score of one player.
final class ComboState {
    int score;
    int multiplier;
    int trickCount;
    int pendingPoints;
    int lastTrickTime;
    int penaltyFactor;
    int trickTotal;
    int pendingAction;
    int bonus;
    /**
     * Both arrays start as null; nothing in this class allocates them.
     */
    int[] trickPoints;
    int[] popups;
    int popupIndex;
}
