/*
 * Runs a one-screen Casino War game on a Nokia full-screen canvas. The player stakes a main bet
 * and a tie side bet, and the first pair of cards decides the hand unless the ranks match, which
 * opens a war round. Key presses drive everything. keyPressed places chips while state is 1,
 * firstMove deals and settles, and on equal ranks state becomes 2 so the next deal key calls
 * secondMove. Each step updates positions, bets, sum or message, then calls repaint and
 * serviceRepaints so paint redraws from those shared fields, with sleeps holding each result on
 * screen. Every settled hand ends in init, which returns the table to betting with the new
 * balance.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class CasinoWarCanvas extends FullCanvas {
	
    private int screenWidth, screenHeight;
    
	static final int MAXBET = 100; //max bet
	
	private Sound beep1 = new Sound(220, 30);
	private Sound beep2 = new Sound(988, 30);
	private Sound beep3 = new Sound(2093, 30);
	private Sound beep4 = new Sound(4186, 30);
	
	private int bet1, bet2, bet3; //player's bet and side bets
	/**
	 * 1 while chips are being placed; 2 after equal first ranks with a main bet, waiting for war
	 * or surrender.
	 */
	private int state;
	/**
	 * 1 selects the main bet and 2 the tie bet; it also indexes aX/aY for where the bet-place
	 * highlight is drawn.
	 */
	private int selected;
	private int chipsCounter1, chipsCounter2, chipsCounter3; 
	private int i, j, a, b, c, win;
	
	/**
	 * Index 0 means no card has been dealt yet and draws a blank face.
	 */
	private int card1, card2, card3, card4; //card indexes into points
	/**
	 * Horizontal centres of the seven card images, all sharing row y1. init parks them at 118 and
	 * the deal loops slide them left.
	 */
	private int x1, x2, x3, x4, x5, x6, x7, y1;
	/**
	 * Reset to MAXBET only while state is 1, so the war round keeps the same cap.
	 */
	private int max;
	/**
	 * Nonzero only while a lost amount is being shown as a chip stack at aX[3]/aY[3].
	 */
	private int ds; //delta sum
	/**
	 * Player balance; it is copied to CasinoWar.sum before the midlet saves it.
	 */
	int sum;
	private String message;
	private int chX1, chY1, chX2, chY2, chX3, chY3, chYmin, chXmin, dX, dY;
	private CasinoWar midlet;
	private Random random = new Random();	
    public Graphics g;
	private Alert gameOverAlert;
	private boolean flag;
	boolean sound;
	
	private final long MIN_MEMORY = 70000;// garbage collection is requested below this free memory
	/**
	 * Positions indexed by selected (1 main bet, 2 tie bet) and by 3 for the loss stack drawn from
	 * ds.
	 */
	private static final int[] aX = { 0, 10, 10, 88 };
	private static final int[] aY = { 0, 34, 59, 34 };
    private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/**
	 * Maps card index 1..52 to rank in four runs of 13, one per suit image, with ace as 14 and
	 * index 0 as rank 0.
	 */
	private static int[] points= new int[53];
	private static Image background;
	private static Image cardsBack;
	private static Image betPlace;
	private static Image greenChip, grayChip, redChip;
	private static Image pik, crest, bubn, hearts, card;
	
	/**
	 * Loads the images into static fields and builds the points table, advancing the gauge once
	 * per step: 13 steps when every load succeeds. An IOException ends the try block, so the later
	 * images and the rank table are skipped.
	 */
	CasinoWarCanvas(CasinoWar midlet, Gauge gauge) {
	    gauge.setValue(gauge.getValue() + 1);            
        try {
            background =  Image.createImage("/background.png");
            gauge.setValue(gauge.getValue() + 1);            

            betPlace =  Image.createImage("/betPlace1.png");
            gauge.setValue(gauge.getValue() + 1);            

            greenChip =  Image.createImage("/greenChip.png");
            gauge.setValue(gauge.getValue() + 1);            

            grayChip =  Image.createImage("/grayChip.png");
            gauge.setValue(gauge.getValue() + 1);            

            redChip =  Image.createImage("/redChip.png");
            gauge.setValue(gauge.getValue() + 1);            

            pik =  Image.createImage("/1.png");
            gauge.setValue(gauge.getValue() + 1);            

            crest =  Image.createImage("/2.png");
            gauge.setValue(gauge.getValue() + 1);            

            bubn =  Image.createImage("/3.png");
            gauge.setValue(gauge.getValue() + 1);            

            hearts =  Image.createImage("/4.png");
            gauge.setValue(gauge.getValue() + 1);            

            card =  Image.createImage("/card.png");
            gauge.setValue(gauge.getValue() + 1);            

            cardsBack =  Image.createImage("/back.png");
            gauge.setValue(gauge.getValue() + 1);            

            
            points[0] = 0;
            i=1;
            j=1;
            // For each i in 1..13 the same rank goes to all four suits. For example, i=1 gives
            // j=14, so points[1], [14], [27] and [40] are aces.
            while(i < 14){
                if(i == 1){
                    j = 14;
                }
                else{
                    j = i;
                }
                points[i] = j;
                points[i +13] = j;
                points[i +26] = j;
                points[i +39] = j;
                i++;
            }
            gauge.setValue(gauge.getValue() + 1);            

        } catch (NullPointerException npe) {
            System.out.println(i);
        }
        catch (IOException e) {
        }

		sound = true;
	    this.midlet = midlet;

        screenWidth = getWidth();
        screenHeight = getHeight();
    }
	
	/**
	 * Resets every per-hand field but keeps sum, so it serves both as the first setup and as the
	 * end of each hand.
	 */
	public void init(int sum) {
	    this.sum = sum;
	    win =0;
    	flag = false;
    	selected = 1;
    	
    	card4 = 0;
    	card3 = 0;
    	card2 = 0;
    	card1 = 0;
    	// Top card row; the second card of each pair is drawn 25 pixels lower.
    	y1 = 27;
    	x7 = 118;
    	x6 = 118;
    	x5 = 118;
    	x4 = 118;
    	x3 = 118;
    	x2 = 118;
    	x1 = 118;
        System.out.println("inside init()"); 
    	bet3 = 0;
    	bet2 = 0;
    	bet1 = 0;
    	chipsCounter3 = 0;
    	chipsCounter2 = 0;
    	chipsCounter1 = 0;
    	dX = 47;
    	dY = 27;
    	
    	state = 1; // init state
    	message = "YOUR BET";
    	repaint();
    	serviceRepaints();
	}

	public void paint(Graphics g) {
        // Requests collection before drawing when free memory falls under MIN_MEMORY.
        if (Runtime.getRuntime().freeMemory() < MIN_MEMORY){
            System.gc();
        }
	    // Keeps this paint's Graphics in the field g, because makeYourBet draws chips through that
	    // field rather than through a parameter.
	    this.g = g;
	    this.g.setFont(font);	        
	    this.g.drawImage(background, 0, 0, Graphics.LEFT | Graphics.TOP);
	    this.g.setColor(0, 255, 0);
		this.g.drawString(message, screenWidth - 5, 4, Graphics.RIGHT | Graphics.TOP);
	    this.g.drawImage(betPlace, aX[selected], aY[selected], Graphics.HCENTER | Graphics.VCENTER);
	    
	    if (bet1 > 0) {
	    	makeYourBet(bet1, aX[1], aY[1]);
	    }

	    if(bet2 > 0){
	    	makeYourBet(bet2, aX[2], aY[2]);
	    }	    
	    if(bet3 > 0){
	    	makeYourBet(bet3, aX[2], aY[2]);
	    }	    
	    if(ds > 0){
	    	makeYourBet(ds, aX[3], aY[3]);
	    }	    

	    this.g.setColor(0, 255, 0);
	    this.g.drawString("$"+sum, 5, 4, Graphics.LEFT | Graphics.TOP);
	    
	    // Order sets overlap: card1 is drawn before the three backs, and the other faces after
	    // them, so those faces cover any back they overlap.
	    drawCard(card1, x1, y1, this.g);
	    this.g.drawImage(cardsBack, x5, y1, Graphics.HCENTER | Graphics.VCENTER);
	    this.g.drawImage(cardsBack, x6, y1, Graphics.HCENTER | Graphics.VCENTER);
	    this.g.drawImage(cardsBack, x7, y1, Graphics.HCENTER | Graphics.VCENTER);
	    drawCard(card2, x2, y1 + 25, this.g);
	    drawCard(card3, x3, y1, this.g);
	    drawCard(card4, x4, y1 + 25, this.g);
	}
	
	/**
	 * Suit image and colour depend on index thresholds: below 27 the rank is drawn in black,
	 * otherwise in red.
	 */
	private void drawCard(int cardValue, int x, int y, Graphics graphics){
	    graphics.drawImage(card, x, y, Graphics.HCENTER | Graphics.VCENTER);
	    // Suits follow the points runs: 1-13, 14-26, 27-39 and 40-52 pick the four suit images,
	    // and index 0 also gets the first.
	    if(cardValue < 14){
	        graphics.drawImage(pik, x, y, Graphics.HCENTER | Graphics.VCENTER);
	    }
	    else if(cardValue < 27){
	        graphics.drawImage(crest, x, y, Graphics.HCENTER | Graphics.VCENTER);
	    }
	    else if(cardValue < 40){
	        graphics.drawImage(bubn, x, y, Graphics.HCENTER | Graphics.VCENTER);
	    }
	    else{
	        graphics.drawImage(hearts, x, y, Graphics.HCENTER | Graphics.VCENTER);	        
	    }
	    if(cardValue < 27){
	        graphics.setColor(0, 0, 0);
	    }
	    else{
	        graphics.setColor(255, 0, 0);	        
	    }
	    graphics.setFont(font);
		// Ranks 2-9 are single digits. Other values go through the switch, and rank 0 from an
		// undealt card matches no case, so no text is drawn.
		if (points[cardValue] > 1 && points[cardValue] < 10) {
		    graphics.drawString("" + points[cardValue], x - 9, y - 10, Graphics.LEFT | Graphics.TOP);
		    graphics.drawString("" + points[cardValue], x + 9, y + 11, Graphics.RIGHT | Graphics.BOTTOM);
		}
		else{
			switch (points[cardValue]) {
			case 10:
			    graphics.drawString("10", x - 10, y - 10, Graphics.LEFT | Graphics.TOP);
			    graphics.drawString("10", x + 9, y + 11, Graphics.RIGHT | Graphics.BOTTOM);
			    break;
			case 11:
			    graphics.drawString("J", x - 9, y - 10, Graphics.LEFT | Graphics.TOP);
			    graphics.drawString("J", x + 9, y + 10, Graphics.RIGHT | Graphics.BOTTOM);
				break;
			case 12:
			    graphics.drawString("Q", x - 9, y - 10, Graphics.LEFT | Graphics.TOP);
			    graphics.drawString("Q", x + 9, y + 11, Graphics.RIGHT | Graphics.BOTTOM);
				break;
			case 13:
			    graphics.drawString("K", x - 9, y - 10, Graphics.LEFT | Graphics.TOP);
			    graphics.drawString("K", x + 9, y + 11, Graphics.RIGHT | Graphics.BOTTOM);
				break;
			case 14:
			    graphics.drawString("A", x - 9, y - 10, Graphics.LEFT | Graphics.TOP);
			    graphics.drawString("A", x + 9, y + 11, Graphics.RIGHT | Graphics.BOTTOM);
				break;
			}
		}
	}

	/**
	 * Key codes: -6 and -7 are the soft keys, 1/2/3 add 2/10/50 to the selected bet, 5 deals or
	 * goes to war, 0 clears bets or surrenders, and UP/DOWN move the selection.
	 */
	protected void keyPressed(int key) {
		// max must be set before the chip keys below compare against it.
		if (state == 1) {
			max = MAXBET;
		}
		// Soft keys store the balance and switch to the main list. The method then carries on
		// checking the same key against the branches below.
		if (key == -6 || key == -7) {
			CasinoWar.sum = sum;
			midlet.saveBalance();
        	midlet.currentDisplayable = midlet.mainList;
        	midlet.display.setCurrent(midlet.currentDisplayable);
		}

		if (state != 1 && key >= KEY_NUM1 && key <= KEY_NUM3) {
			// Chips are placed only while betting; after a tie the bets stay as they were dealt.
			return;
		}
		if (key == KEY_NUM1) {
			if (selected == 1) {
				// Rejects a chip that would pass max. With max 100, bet1 98 accepts +2 to reach
				// 100, but bet1 92 rejects +10.
				if (bet1 > max- 2) {
					return;
				}
				bet1 += 2;
				message = "BET$" + bet1;
				repaint();
				serviceRepaints();
				return;
			}
			else{
				if (bet2 > max- 2) {
					return;
				}
				bet2 += 2;
				message = "TIE$" + bet2;
				repaint();
				serviceRepaints();
				return;
			}
		}
		else if (key == KEY_NUM2) {
			if (selected == 1) {
				if (bet1 > max- 10) {
					return;
				}
				bet1 += 10;
				message = "BET$" + bet1;
				repaint();
				serviceRepaints();
				return;
			}
			else{
				if (bet2 > max- 10) {
					return;
				}
				bet2 += 10;
				message = "TIE$" + bet2;
				repaint();
				serviceRepaints();
				return;
			}
		}
		else if (key == KEY_NUM3) {
			if (selected == 1) {
				if (bet1 > max- 50) {
					return;
				}
				bet1 += 50;
				message = "BET$" + bet1;
				repaint();
				serviceRepaints();
				return;
			}
			else{
				if (bet2 > max- 50) {
					return;
				}
				bet2 += 50;
				message = "TIE$" + bet2;
				repaint();
				serviceRepaints();
				return;
			}
		}
		else if (key == KEY_NUM5) {
			// The first deal needs some stake, main or tie. In state 2 the same key starts the war
			// instead.
			if (state == 1) {
			    if(bet1 + bet2 > 0){
			        firstMove();
			    }
			}
			else{
				// The war stake equals the original main bet. It is shown as a second stack, and a
				// loss later takes bet1 + bet3.
				bet3 = bet1;
				repaint();
				serviceRepaints();
				try {
					Thread.sleep(1000);
				} catch (InterruptedException ie) {
				}
				secondMove();
			}
			return;
		}
		else if (key == KEY_NUM0) {
			// In betting, 0 clears both stakes. In war, it surrenders half of the main bet,
			// rounded down: bet1 25 loses 12.
			if (state == 1) {
				bet1 = 0;
				bet2 = 0;
				repaint();
				serviceRepaints();
				return;
			}
			else{
				message = "YOU LOSE";
				if(sound){
				    beep2.play(1);
				}
				repaint();
				serviceRepaints();
				try {
					Thread.sleep(1000);
				} catch (InterruptedException ie) {
				}
				bet1 /= 2;
			    ds = bet1;
			    sum -= ds;
				repaint();
				serviceRepaints();
				try {
					Thread.sleep(2000);
				} catch (InterruptedException ie) {
				}

				bet2 = 0;
				bet1 = 0;
				ds = 0;
				init(sum);		
			}
		}

		// Selection only toggles between 1 and 2; pressing UP at 1 or DOWN at 2 just repaints.
		if (getGameAction(key) == Canvas.UP) {
			if (selected == 2) {
				selected =1;
			}
			repaint();
			serviceRepaints();
			return;
		} else if (getGameAction(key) == Canvas.DOWN) {
			if (selected == 1) {
				selected =2;
			}
			repaint();
			serviceRepaints();
			return;
		}
	}
	/**
	 * Returns a card index from random.nextInt() folded by abs and % 52, then shifted by 1. For
	 * example, nextInt -103 gives 103 % 52 = 51, so index 52.
	 */
	private int takecard() {
	    if(sound){
	        beep1.play(1);
	    }
	    System.out.println(" in takeCard()");
		return Math.abs( random.nextInt()) % 52 + 1;
	}

	/**
	 * Deals card1 (dealer) then card2 (player), animating each, and settles the tie bet before the
	 * main bet. bet1 is left untouched only when the ranks match and a main bet exists.
	 */
	private void firstMove() {
		card1 = takecard();
	    // From 118 the card moves 112, 106, ... 52, then 46, where the loop stops. Each frame is
	    // painted synchronously by serviceRepaints.
	    while (x1 > 47) {
	        if (x1 > 50) {
	            x1 -= 6;
	        } else {
	            x1--;
	        }	    	
			repaint();
			serviceRepaints();
	    }	    	
		card2 = takecard();
	    while (x2 > 47) {
	        if (x2 > 50) {
	            x2 -= 6;
	        } else {
	            x2--;
	        }	    	
			repaint();
			serviceRepaints();
	    }	    	
		// Equal ranks: the tie side bet wins regardless of suit.
		if (points[card1] == points[card2]) {
		    if(sound){
		        beep3.play(1);
		    }
			state = 2;
			repaint();
			serviceRepaints();
			if(bet2 > 0){
				message = "TIE GAME";
			    if(sound){
			        beep3.play(1);
			    }
				repaint();
				serviceRepaints();
				try {
					Thread.sleep(1000);
				} catch (InterruptedException ie) {
				}
			    // The balance gains 10 times the tie bet, while bet2 is set to 11 times it so the
			    // stack drawn shows stake plus winnings. For example, 2 gives +20 and a 22 stack.
			    sum += bet2 * 10;
				bet2 *= 11;

				repaint();
				serviceRepaints();
				try {
					Thread.sleep(2000);
				} catch (InterruptedException ie) {
				}
				bet2 = 0;
				repaint();
				serviceRepaints();
			}
			// With a main bet the hand stays open in state 2 for key 5 or 0. Otherwise the table
			// resets now.
			if (bet1 > 0) {
				state = 2;
				message = "WAR!!!";
			}
			else{
				init(sum);
			}
		} 
		else {  // any other difference between two cards
			// Unequal ranks lose the tie bet first and zero bet2, so the main-bet branches below
			// see bet2 as 0.
			if(bet2 > 0){
				message = "TIE LOSE";
			    if(sound){
			        beep2.play(1);
			    }
				repaint();
				serviceRepaints();
				try {
					Thread.sleep(1000);
				} catch (InterruptedException ie) {
				}
				ds = bet2;
			    sum -= ds;
			    bet2 = 0;
			    
				repaint();
				serviceRepaints();
				try {
					Thread.sleep(2000);
				} catch (InterruptedException ie) {
				}
				ds = 0;
			}
			// Higher dealer rank loses the main bet. Equal ranks never reach here.
			if (points[card1] > points[card2]) {
				message = "YOU LOSE";
			    if(sound){
			        beep2.play(1);
			    }
				repaint();
				serviceRepaints();
				try {
					Thread.sleep(1000);
				} catch (InterruptedException ie) {
				}
				ds = bet1 + bet2;
			    sum -= ds;
			    bet2 = 0;
			    bet1 = 0;
			    
				repaint();
				serviceRepaints();
				try {
					Thread.sleep(2000);
				} catch (InterruptedException ie) {
				}
				ds = 0;
			    init(sum);
			}
			else if(points[card1] < points[card2]){
				message = "YOU WIN";
			    if(sound){
			        beep4.play(1);
			    }
				repaint();
				serviceRepaints();
				try {
					Thread.sleep(1000);
				} catch (InterruptedException ie) {
				}
			    // bet2 is already 0 here, so this adds bet1; bet1 is then doubled only to show the
			    // payout stack.
			    sum = sum + bet1 - bet2;
			    bet2 = 0;
			    bet1 *= 2;
				repaint();
				serviceRepaints();
				try {
					Thread.sleep(2000);
				} catch (InterruptedException ie) {
				}
			    bet1 = 0;
			    init(sum);
			}
		}
	}
	
	/**
	 * Slides three face-down cards to 56, 60 and 64, then deals card3 (dealer) and card4 (player)
	 * to 68. The war result settles both bet1 and bet3.
	 */
	private void secondMove() {
	    if(sound){
	       beep1.play(1);
	    }
	    // From 118 in steps of 5 this reaches 58, then single steps end at 56. x6 stops at 60 via
	    // 63, and x7 at 64 via 68.
	    while (x5 > 56) {
	        if (x5 > 58) {
	            x5 -= 5;
	        } else {
	            x5--;
	        }
			repaint();
			serviceRepaints();
	    }	    	
	    if(sound){
	       beep1.play(1);
	    }
	    while (x6 > 60) {
	        if (x6 > 64) {
	            x6 -= 5;
	        } else {
	            x6--;
	        }
			repaint();
			serviceRepaints();
	    }	    	
	    if(sound){
	       beep1.play(1);
	    }
	    while (x7 > 64) {
	        if (x7 > 68) {
	            x7 -= 5;
	        } else {
	            x7--;
	        }
			repaint();
			serviceRepaints();
	    }	    	
	    card3 = takecard();
	    while (x3 > 68) {
	        if (x3 > 70) {
	            x3 -= 5;
	        } else {
	            x3--;
	        }
			repaint();
			serviceRepaints();
	    }	    	
	    card4 = takecard();
	    // From 118, ten steps of 5 land exactly on 68, ending the loop.
	    while (x4 > 68) {
	        if (x4 > 70) {
	            x4 -= 5;
	        } else {
	            x4++;
	        }
			repaint();
			serviceRepaints();
	    }	    	
		// Only a strictly higher dealer card loses; equal war ranks fall to the else branch as a
		// win.
		if (points[card3] > points[card4]) {
			message = "YOU LOSE";
		    if(sound){
		        beep2.play(1);
		    }
			repaint();
			serviceRepaints();
			try {
				Thread.sleep(1000);
			} catch (InterruptedException ie) {
			}
		    // The loss is the main bet plus the war stake, so a main bet of 10 costs 20.
		    ds = bet1 + bet3;
		    sum -= ds;
		    bet3 = 0;
		    bet1 = 0;
		    
			repaint();
			serviceRepaints();
			try {
				Thread.sleep(2000);
			} catch (InterruptedException ie) {
			}
		    ds = 0;
		    init(sum);
		}
		else{
			message = "YOU WIN";
		    if(sound){
		        beep4.play(1);
		    }
			repaint();
			serviceRepaints();
			try {
				Thread.sleep(1000);
			} catch (InterruptedException ie) {
			}
		    // Only bet3 is credited, and bet1 is cleared without being added: a main bet of 10
		    // nets +10.
		    sum += bet3;
		    bet3 *= 2;
		    
			repaint();
			serviceRepaints();
			try {
				Thread.sleep(2000);
			} catch (InterruptedException ie) {
			}
		    bet3 = 0;
		    bet1 = 0;

		    init(sum);
		}	    
	}

	/**
	 * Draws a chip stack greedily with 50, 10 and 2, each chip 2 pixels above the last. For
	 * example, 64 gives green, red, gray and gray, with the top chip 6 above y. The loop stops
	 * when the remaining amount is 1 or less, so an odd amount leaves 1 undrawn.
	 */
	private void makeYourBet(int amount, int x, int y) {
	    while(amount > 1){
	        if(amount >= 50){
			    g.drawImage(greenChip, x, y, Graphics.HCENTER | Graphics.VCENTER);
			    amount -= 50;
			    y = y - 2;
	        }
	        else if(amount < 50 && amount >= 10) {
			    g.drawImage(redChip, x, y, Graphics.HCENTER | Graphics.VCENTER);
			    amount -= 10;
			    y = y - 2;
	        }
	        else if(amount < 10 && amount >= 2) {
			    g.drawImage(grayChip, x, y, Graphics.HCENTER | Graphics.VCENTER);
			    amount -= 2;
			    y = y - 2;
	        }
	    }
	}

	/**
	 * Redraws the current table whenever the canvas becomes visible again.
	 */
	protected void showNotify() {
		repaint();
		serviceRepaints();
	}
    
}
