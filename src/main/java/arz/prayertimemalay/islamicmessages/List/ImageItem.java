package arz.prayertimemalay.islamicmessages.List;

/**
 * One phrase of the grid: its short label, its full text, the label's size in sp and the cell's
 * height in px.
 */
public class ImageItem {
    String label;
    String text;
    float textSize;
    int height;

    public ImageItem(String label, String text, float textSize, int height) {
        this.label = label;
        this.text = text;
        this.textSize = textSize;
        this.height = height;
    }
}
