/*
 * Slides a sprite in from the left or right edge at row y, holds it about a second, then slides it
 * back out, drawing an avatar over it. start arms the slide, and update, called each frame, moves
 * through states 1 sliding in, 2 pausing and 3 sliding out, back to 0, where nothing is drawn. The
 * avatar frame in SaveStore is set to 0 on start and to the given frame on arrival.
 */
package unnamed;

public final class SlideAnimation {

    public static int leftSpriteId;

    public static int rightSpriteId;

    private int y;

    private int direction;

    private int avatarFrame;

    private int state;

    private int avatarSlot;

    private int offset;

    private int target;

    private int spriteId;

    private long lastUpdate;

    private long pauseStart;

    private SaveStore saveStore;

    private Renderer renderer;

    public SlideAnimation(final int id, final int y, final int direction) {
        avatarSlot = id;
        this.y = y;
        this.direction = direction;
        saveStore = SaveStore.getInstance();
        renderer = Renderer.getInstance();
        try {
            // Direction 0 picks the left sprite; any other value picks the right one.
            spriteId = (direction == 0 ? leftSpriteId : rightSpriteId);
        } catch (final Exception e) {
            e.printStackTrace();
        }

        // Set the start offset.
        if (direction == 0) {
            // Starting one sprite width left of the screen, or at the screen width on the right,
            // keeps the sprite hidden before it slides in.
            offset = -renderer.getImageWidth(spriteId);
        } else {
            offset = ScreenConfig.getWidth();
        }
    }

    public final void start(final int baseFrame) {
        try {
            saveStore.setAvatarFrame(avatarSlot, 0);
        } catch (final Exception e) {
        }

        avatarFrame = baseFrame;
        // A start while a slide is already running only changes the frame to reveal; target and
        // state stay as they are.
        if (state == 0) {

            // Set the end offset.
            if (direction == 0) {
                target = 0;
            } else {
                try {
                    // The right sprite ends flush with the right edge; a screen of 240 and a
                    // sprite of 60 give target 180.
                    target = ScreenConfig.getWidth() - renderer.getSprite(spriteId).getWidth();
                } catch (final Exception e) {
                    e.printStackTrace();
                }
            }
            state = 1;
        }
    }

    public final void update() {
        try {
            // Calculate the time lapsed.
            int timeLapsed = 0;
            // Until the first update lastUpdate is 0, so that call moves by the minimum step.
            if (lastUpdate != 0) {
                timeLapsed = (int)(System.currentTimeMillis() - lastUpdate);
            }

            // Slide to target.
            if (state == 1) {
                if (direction == 0) {
                    if (offset < target) {
                        // The step is 30 pixels per whole second elapsed, at least 30: 400 ms
                        // gives max(1, 0) * 30 = 30, 2500 ms gives 60; the clamp below stops any
                        // overshoot.
                        offset += Math.max(1, timeLapsed / 1000) * 30;
                    }
                    if (offset > target) {
                        offset = target;
                    }
                } else {
                    if (offset > target) {
                        offset -= Math.max(1, timeLapsed / 1000) * 30;
                    }
                    if (offset < target) {
                        offset = target;
                    }
                }

                // Recompute target after reached.
                if (offset == target) {
                    // Arrival starts the one-second pause, reveals the avatar frame and aims the
                    // target back off the same edge.
                    pauseStart = System.currentTimeMillis();
                    state = 2;
                    saveStore.setAvatarFrame(avatarSlot, avatarFrame);

                    // Set the end offset.
                    if (direction == 0) {
                        target = -renderer.getImageWidth(spriteId);
                    } else {
                        target = ScreenConfig.getWidth();
                    }
                }

                // Pause.
            } else if (state == 2) {
                if (System.currentTimeMillis() - pauseStart > 1000) {
                    state = 3;
                }

                // Slide out.
            } else if (state == 3) {
                if (direction == 0) {
                    if (offset > target) {
                        offset -= Math.max(1, timeLapsed / 1000) * 30;
                    }
                    if (offset < target) {
                        offset = target;
                    }
                } else {
                    if (offset < target) {
                        offset += Math.max(1, timeLapsed / 1000) * 30;
                    }
                    if (offset > target) {
                        offset = target;
                    }
                }
                if (offset == target) {
                    state = 0;
                }
            }

            // Draw while active.
            if (state != 0) {
                if (direction == 0) {
                    renderer.drawImage(spriteId, offset, y);
                } else {
                    renderer.paintSprite(spriteId, offset, y);
                }
                // The avatar sits 3 pixels in on the left sprite and 9 on the right one, 4 pixels
                // down in both cases.
                saveStore.drawAvatar(avatarSlot, offset + (direction == 0 ? 3 : 9), y + (direction == 0 ? 4 : 4));
            }

            lastUpdate = System.currentTimeMillis();
        } catch (final Exception e) {
            // Ignore.
        }
    }
}
