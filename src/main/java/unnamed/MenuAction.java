/*
 * Carries out one menu choice for a GameScreen. reset releases the promo and moves the game to
 * state 5. openLink picks a download address (option 0 uses Config.linkIndex, any other uses entry
 * 3) and asks the platform to open it on a new thread. quit sets state -1 and destroys the MIDlet
 * on another thread.
 */
package unnamed;

import Game.GameMIDlet;

public final class MenuAction {
    private final int option;
    private final GameScreen game;

    public MenuAction(GameScreen game, int option) {
        this.game = game;
        this.option = option;
    }

    public final void reset() {
        this.game.releasePromo();
        this.game.currentState = 5;
    }

    public final void openLink() {
        
        final String link;
        if (this.option == 0) {
            link = GameScreen.getDownloadUrls(this.game)[Config.linkIndex];
        } else {
            link = GameScreen.getDownloadUrls(this.game)[3];
        }
        // Runs on its own thread so platformRequest doesn't block the caller; the initializer
        // copies the chosen link into the thread.
        new Thread() {
            private final String url;

            {
                this.url = link;
            }

            public final void run() {
                try {
                    System.out.println(this.url);
                    // In MIDP a true result means the MIDlet must exit before the request is
                    // served, so the app destroys itself.
                    if (GameMIDlet.getInstance().platformRequest(this.url)) {
                        GameMIDlet.getInstance().notifyDestroyed();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    public final void quit() {
        // The state is set before the destroy thread starts.
        this.game.currentState = -1;
        (new Thread() {
            public final void run() {
                GameMIDlet.getInstance().notifyDestroyed();
            }
        }).start();
    }
}
