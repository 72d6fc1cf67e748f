package library.painter_core;

/**
 * A point on the screen in whole pixels, read and moved through getters and setters
 * (StampView keeps the last touch and a stamp's centre in it).
 */
public class Point {

    private int x;

    private int y;

    public Point() {
    }

    public Point(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }
}
