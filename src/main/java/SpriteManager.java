/**
 * Runs the per-frame update of the sprite list and decides what happens when two sprites touch.
 * updateAll walks the list and gives each sprite a depth key from its bottom edge. It removes
 * sprites whose getFlags sets bit 0, and for heroes and enemies it looks up a contact with
 * findContact and passes both indices to resolveCollision. resolveCollision pushes touching racers
 * apart, slows racers that hit traps or power-ups and marks coins, changing both sprites and the
 * shared RaceCanvas.road speed. After the walk, the list is re-sorted so that sprites lower on
 * screen are drawn later.
 */
public final class SpriteManager extends EntityList {
    
    /**
     * Exact Class objects, created from throwaway instances when the manager is built; because
     * getClass() is compared with ==, a subclass of these types matches none of them.
     */
    private Class heroClass = (new Hero()).getClass();
    private Class coinClass = (new Coin()).getClass();
    private Class enemyClass = (new Enemy()).getClass();
    private Class powerUpClass = (new PowerUp()).getClass();
    private Class trapClass = (new Trap()).getClass();

    /**
     * The checks run in a fixed order and the first that fits wins: a vertical push when a is
     * within 8 px above or below b and has nonzero mass, otherwise a horizontal push when the two
     * are within 37 px on x. Every path returns false.
     */
    private boolean resolveCollision(int aIndex, int bIndex) {
        Sprite a = (Sprite)this.elementAt(aIndex);
        Sprite b = (Sprite)this.elementAt(bIndex);
        
        Class classA = a.getClass();
        Class classB = b.getClass();
        
        if (classA == heroClass || classA == enemyClass) {
            if (classB == enemyClass || classB == heroClass) {
                // e.g. a.y=50 and b.y=55 give 50<55 and 58>55, so a moves to 48, 7 px above b.
                if (a.y < b.y && a.y + 8 > b.y && a.mass != 0) {
                    if (a.dead)
                        applyContact(a,b,classB);
                    a.y = (b.y - 7);
                } else if (a.y > b.y && a.y - 8 < b.y && a.mass != 0) {
                    if (a.dead)
                        applyContact(a,b,classB);
                    a.y = (b.y + 7);
                } else if (a.x < b.x && a.x + 37 > b.x) {
                    if (a.dead)
                        applyContact(a,b,classB);
                    if (classA == heroClass) {
                        if (RaceCanvas.road.speed > 1) {
                            RaceCanvas.road.speed = b.speed - 2;
                        } else {
                            a.speed = b.speed - 2;
                            a.x = (b.x - 37);
                        }
                    }
                    
                    // Every horizontal hit from this side also lifts a by b.mass pixels.
                    a.y = (a.y - b.mass);
                    a.positionChanged = true;
                    // A timer of 10 or less is left as it is.
                    if (a.recoverTimer > 10) {
                        a.recoverTimer = 0;
                    }
                } else if (a.x > b.x && a.x - 37 < b.x) {
                    if (a.dead)
                        applyContact(a,b,classB);
                    if (classA == heroClass) {
                        b.speed = RaceCanvas.road.speed;
                    } else {
                        if (classB == heroClass) {
                            if (RaceCanvas.road.speed > 1) {
                                RaceCanvas.road.speed = b.speed - 2;
                            }
                        } else {
                            b.speed = a.speed;
                        }
                    }
                    b.x = (a.x - 37);
                    b.positionChanged = true;
                    if (b.recoverTimer > 10) {
                        b.recoverTimer = 0;
                    }
                }
            } else if (classB == trapClass) {
                // Dead sprites pass through traps and power-ups unchanged.
                if (!a.dead) {
                    // solidFlag 0 marks the trap as spent.
                    b.solidFlag = 0;
                    a.stunTimer = 0;
                    if (classA == heroClass) {
                        // The road speed above 1 drops to 1, and 1 or less drops to 0, so the speed is never
                        // raised here.
                        RaceCanvas.road.speed = RaceCanvas.road.speed > 1 ? 1 : 0;
                    } else if (classA == enemyClass) {
                        a.speed = a.speed > 1 ? 1 : 0;
                    }
                }
            } else if (classB == powerUpClass) {
                if (!a.dead) {
                    b.solidFlag = 0;
                    a.stunTimer = 0;
                    if (classA == heroClass) {
                        // The road speed is lowered by 5 and clamped at 0, e.g. 7 becomes 2 and 3 becomes
                        // 0.
                        RaceCanvas.road.speed = RaceCanvas.road.speed - 5 > 0 ? RaceCanvas.road.speed - 5 : 0;
                    } else if (classA == enemyClass) {
                        a.speed = a.speed - 5 > 0 ? a.speed - 5 : 0;
                    }
                    // Frame 1 ends the shadow, because Sprite.draw calls drawShadow only for frame
                    // 0.
                    a.frameIndex = 1;
                    if (a.stunned)
                        a.stunned = false;
                }
            } else if (classB == coinClass) {
                // Coins lose solidFlag whether or not a is dead.
                b.solidFlag = 0;
                if (classA == heroClass) {
                    // A hero pickup clears the coin's stuck value; an enemy instead sets stuck on
                    // both sprites.
                    b.stuck = 0;
                } else {
                    a.stuck = 1;
                    b.stuck = 1;
                }
            }
        }
        return false;
    }
    /**
     * Applies a 5-point penalty, clamped at 0, to the road speed or to a's speed, depending on
     * b's class.
     */
    private void applyContact(Sprite a, Sprite b, Class classB) {
      b.stunTimer = 0;
      // As in the power-up case, leaving frame 0 stops b's shadow.
      b.frameIndex = 1;
      if(classB == this.heroClass) {
         RaceCanvas.road.speed = RaceCanvas.road.speed - 5 > 0?RaceCanvas.road.speed - 5:0;
      } else if(classB == this.enemyClass) {
         a.speed = a.speed - 5 > 0?a.speed - 5:0;
      }

   }

   public final void updateAll() {
      for(int index = 0; index < this.size(); ++index) {
         // Any exception for one sprite is discarded, and the loop moves on to the next index.
         try {
            Sprite sprite = (Sprite)this.elementAt(index);
            Class spriteClass = sprite.getClass();
            int flags = sprite.getFlags();
            // The bottom edge is the depth key, e.g. y=40 and height=24 give 64; it is set before
            // the removal check so that sortByDepth sees fresh keys.
            sprite.sortKey = sprite.y + sprite.height;
            if((flags & 1) == 1) {
               this.removeElementAt(index);
               // the next sprite has moved into this index
               --index;
            } else if(spriteClass == this.heroClass || spriteClass == this.enemyClass) {
               int contactIndex = this.findContact(sprite);
               this.resolveCollision(index, contactIndex);
               if(contactIndex >= 0) {
                  this.resolveCollision(index, contactIndex);
               }
            }
         } catch (Exception e) {
         }
      }

      // Sorting runs once, after every key in this pass has been refreshed.
      this.sortByDepth();
   }

    // insertion sort by sortKey, so sprites lower on screen are drawn later
    private void sortByDepth() {
        int count = this.size();

        for(int i = 1; i < count; ++i) {
            int prevKey = ((Sprite)this.elementAt(i - 1)).sortKey;
            int key = ((Sprite)this.elementAt(i)).sortKey;
            // Equal keys enter the loop but shift nothing, so the sprite is written back in place
            // and equal keys keep their order; e.g. keys 30, 50, 40 at i=2 shift 50 to the right
            // and put 40 at index 1.
            if(key <= prevKey) {
                Sprite sprite = (Sprite)this.elementAt(i);

                int j;
                for(j = i - 1; j >= 0 && ((Sprite)this.elementAt(j)).sortKey > key; --j) {
                    this.setElementAt(this.elementAt(j), j + 1);
                }

                this.setElementAt(sprite, j + 1);
            }
        }
    }
}
