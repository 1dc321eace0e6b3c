/*
 * Holds the stage geometry and view. open reads a tile map whose left column gives the ground
 * line, and from it sets the stage width and camera bounds and loads the background layers. update
 * eases the shared cameraMotion toward the midpoint of the two fighters, and paint draws the
 * layers against it. Actors combine the camera values with screenX and screenY to place
 * themselves; the map and view values are static, and the layers belong to the instance.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Camera {
    public static int screenWidth = 240;
    public static int groundY = 260;
    public static int stageWidth = 240;
    public static int[] focus = new int[2];
    public static Motion cameraMotion = new Motion(0, 0, 240, 320, 120, 160);
    public static int screenX;
    public static int screenY;
    public static int viewX;
    public static int viewY;
    public static int originX;
    public static int originY;

    // 地图：格子大小，列数，行数，每格一字节（0 空，1 地面）
    private static int tileSize;
    private static int cols;
    private static int rows;
    private static byte[] tiles;

    private Image[] layers;
    private boolean visible;

    public static int getCameraX() {
        return cameraMotion.getX();
    }

    public static int getCameraY() {
        return cameraMotion.getY();
    }

    // 像素坐标处的格子：1 地面，0 空，-1 地图之外
    public static int probeTile(int x, int y) {
        if (tiles == null || x < 0 || y < 0 || x >= cols * tileSize || y >= rows * tileSize) {
            return -1;
        }
        // Tiles are stored row by row: with tile size 20 and 12 columns, pixel (45, 30) is row 1,
        // column 2, index 14.
        return tiles[y / tileSize * cols + x / tileSize];
    }

    public static void resetMotion() {
        cameraMotion = new Motion(0, 0, 240, 320, 120, 160);
    }

    public static void clear() {
        focus[0] = 0;
        focus[1] = 0;
    }

    public static void resetView() {
        viewX = 0;
        viewY = 0;
        screenX = 0;
        screenY = 0;
    }

    /**
     * 读取舞台：binPath 为地图（小端 int：格子大小、列数、行数，然后每格一字节），
     * layerPaths 为四层远近不同的背景图（见 Motion.getAnchoredX）。
     */
    public void open(String binPath, String[] layerPaths) {
        byte[] data = AssetLoader.readData(binPath);
        tileSize = ByteUtil.readInt(data, 0, 4);
        cols = ByteUtil.readInt(data, 4, 4);
        rows = ByteUtil.readInt(data, 8, 4);
        tiles = new byte[cols * rows];
        System.arraycopy(data, 12, tiles, 0, tiles.length);
        stageWidth = cols * tileSize;
        groundY = 0;
        // The ground is the first row whose leftmost tile is 1; with tile size 20 and ground at
        // row 13, groundY is 260. If there is no such row, groundY becomes rows times tileSize.
        while (groundY < rows && tiles[groundY * cols] != 1) {
            groundY++;
        }
        groundY *= tileSize;
        cameraMotion.setBounds(0, 0, stageWidth, rows * tileSize);
        layers = new Image[layerPaths.length];
        for (int i = 0; i < layers.length; i++) {
            layers[i] = MathUtil.loadImage(layerPaths[i]);
        }
    }

    public void show() {
        visible = true;
    }

    public void hide() {
        visible = false;
        layers = null;
    }

    public void paint(Sprite sprite, Graphics g) {
        if (!visible || layers == null) {
            return;
        }
        // Layers are drawn in array order, each shifted by its own anchored offset, so later
        // layers cover earlier ones.
        for (int i = 0; i < layers.length; i++) {
            if (layers[i] != null) {
                g.drawImage(layers[i], -cameraMotion.getAnchoredX(i), -cameraMotion.getAnchoredY(i), 20);
            }
        }
    }

    // 镜头跟随两名人物的中点
    public void update() {
        Fighter[] fighters = GameScreen.gameState.fighters;
        // The midpoint stays in fixed point until it is shifted to pixels for the target.
        focus[0] = (fighters[0].posX + fighters[1].posX) >> 1;
        focus[1] = (fighters[0].posY + fighters[1].posY) >> 1;
        cameraMotion.setTargetX(focus[0] >> 10, 5, 10, false);
        cameraMotion.setTargetY(focus[1] >> 10, 5, 10, false);
        cameraMotion.step();
    }

    // 把对象放到屏幕上的某一点
    public void setX(Actor actor, int x) {
        // The inverse of the Actor.draw mapping: the shift binds looser than the sums, so the
        // whole pixel value becomes fixed point.
        actor.posX = getCameraX() + x - screenX << 10;
    }

    public void setY(Actor actor, int y) {
        actor.posY = getCameraY() + y - screenY << 10;
    }
}
