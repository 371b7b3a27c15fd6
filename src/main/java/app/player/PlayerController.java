package app.player;

public class PlayerController {
    public static PlayerController getInstance() { return null; }
}
