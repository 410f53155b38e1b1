package id.co.dranofen.chotapayment;

public class ItemObject {
    private final String musicName;
    private final int screenShot;

    public ItemObject(String musicName, int screenShot) {
        this.musicName = musicName;
        this.screenShot = screenShot;
    }

    public String getMusicName() {
        return musicName;
    }

    public int getScreenShot() {
        return screenShot;
    }
}
