package playback;

/** What a player can be asked to do beyond play and pause; a live stream cannot seek. */
public enum PlayerAction {
    SEEK_TO
}
