import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The class comprising much of the game implementation.
 */
public class Blackjack
    extends MIDlet
    implements CommandListener
{
    private Display display;
    private GameCanvas gameCanvas;
    private SplashCanvas splashCanvas;
    private ScoringCanvas scoringCanvas;
    
    private final int panelWidth = 96;
    private final int panelHeight = 100;
    /**
     * These are static so the nested canvases can read them. The constructor sets them from the
     * game canvas size.
     */
    private static int panelX;
    private static int panelY;
    private static int screenWidth;
    private static int screenHeight;
    private static int centerX;
    private static int centerY;
    
    private final Font plainFont = Font.getFont(Font.FACE_PROPORTIONAL,
        Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    private final Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL,
        Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    private final Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL,
        Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private boolean loading = true;
    
    private final int stateBetting = 0;
    private final int stateInsurance = 1;
    private final int statePlayerTurn = 2;
    private final int stateDealerTurn = 3;
    private final int stateWin = 4;
    private final int stateLose = 5;
    private final int statePush = 6; /* Player and dealer draw. */
    /**
     * stateBust means the player has run out of chips, not a hand over 21. A hand over 21 ends in
     * stateLose with the text "Busted!".
     */
    private final int stateBust = 7;
    
    private final int suitIndex0 = 0;
    private final int suitIndex1 = 1;
    private final int suitIndex2 = 2;
    private final int suitIndex3 = 3;
    /**
     * A rank index from 0 to 12 selects both its label and its value, so the two arrays must stay
     * the same length and order.
     */
    private final String rankLabels[] =
        { "2", "3", "4", "5", "6", "7", "8", "9", "10", "J", "Q", "K", "A" };
    private final int rankValues[] =
        { 2, 3, 4, 5, 6, 7, 8, 9, 10, 10, 10, 10, 11 };
    private final int faceValue = 10;
    private final int winMultiplier = 2;
    private final int pushMultiplier = 1;
    
    /**
     * The values are 0xRRGGBB, so the small literals are greens.
     */
    private final int buttonColor = 0xbb00;
    private final int tableColor = 0x6600;
    private final int redColor = 0xff0000;
    private final int orangeColor = 0xff9900;
    private final int yellowColor = 0xffff00;
    private final int whiteColor = 0xffffff;
    private final int blackColor = 0;
    
    private Image suitIcon0;
    private Image suitIcon1;
    private Image suitIcon2;
    private Image suitIcon3;
    private Image cardBackImage;
    private Image logoImage;
    
    private final Command cmdAgain = new Command("Again", Command.SCREEN, 1);
    private final Command cmdDeal = new Command("Deal", Command.SCREEN, 1);
    private final Command cmdStand = new Command("Stand", Command.SCREEN, 1);
    private final Command cmdHit = new Command("Hit", Command.SCREEN, 1);
    private final Command cmdExit = new Command("Exit", Command.EXIT, 1);
    private final Command cmdYes = new Command("Yes", Command.SCREEN, 1);
    private final Command cmdNo = new Command("No", Command.SCREEN, 1);
    private final Command cmdStart = new Command("Start", Command.SCREEN, 1);
    private final Command cmdQuit = new Command("Quit", Command.SCREEN, 1);
    
    private int chips;
    private int bet;
    private int insuranceBet;
    /**
     * Each hand holds at most five cards, and several loops and the dealer's four-step animation
     * assume that limit.
     */
    private int [][]dealerCards = new int[5][2];
    private int [][]playerCards = new int[5][2];
    private int dealerHandLen = 0;
    private int playerHandLen = 0;
    private int []playerTotals = new int[2];
    private int []dealerTotals = new int[2];
    private String dealerHandText = "";
    private String playerHandText = "";
    private int dealerTotal = 0;
    private int playerTotal = 0;
    /**
     * Each row is a card code of [suit, rank], with suit 0 to 3 and rank 0 to 12. -1 in the hand
     * arrays marks an empty slot.
     */
    private int [][]deck = new int[52][2];
    private int [][]shoe = new int[10][2];
    private Random random = new Random();

    private boolean []dealerCardShown = new boolean[5];
    private boolean []playerCardShown = new boolean[5];
    private DealAnimator dealAnimator;
    private int unusedCount;
    private boolean animating;
    private boolean insuranceOffered;
    private int gameState;
    private int payoutMultiplier;
    private String resultText;
    private int cardX;
    private int []spareSlots;
    private int shuffleIndex;
    private int [][]drawnCards;
    private Image cardImage;
    private int hardTotal;
    private int aceCount;

    /**
     * Constructs a new instance.
     */
    public Blackjack()
    {
        display = Display.getDisplay(this);
        gameCanvas = new GameCanvas(this);
        scoringCanvas = new ScoringCanvas(this);
        splashCanvas = new SplashCanvas(this);
        
        screenWidth = gameCanvas.getWidth();
        screenHeight = gameCanvas.getHeight();
        
        panelX = (screenWidth - panelWidth) / 2;
        panelY = (screenHeight - panelHeight) / 2;
        if (panelY < 0)
        {
            // When the screen is shorter than the 100-pixel panel, panelY is already negative and
            // doubling it moves the panel further up. An 80-pixel screen gives (80 - 100) / 2 =
            // -10, then -20. Screens at least 100 high keep the plain centred value.
            panelY *= 2;
        }

        centerX = screenWidth / 2;
        centerY = screenHeight / 2;
    }

    /**
     * Launch the splash canvas and preload the images.
     *
     * @throws MIDletStateChangeException shouldn't occur.
     */
    public void startApp()
        throws MIDletStateChangeException
    {
        // startApp is called again when the MIDlet resumes from a pause. The current screen and
        // the game in play are kept then.
        if (!loading)
        {
            return;
        }

        // The splash screen is set before the images are loaded so that its first paint can show
        // "Loading".
        display.setCurrent(splashCanvas);
        
        loadImages();
        
        showMenuCommands();
        refresh();
    }

    /**
     * Nothing to do when paused.
     */
    public void pauseApp() { }

    /**
     * Nothing to clean up.
     *
     * @param unconditional ignored.
     */
    public void destroyApp(boolean unconditional) { }

    /**
     * Force a redraw.
     */
    public void refresh()
    {
        gameCanvas.repaint();
    }
    
    /**
     * Initialise for a new game but leave the table in a blank state.
     */
    private void newSession()
    {
        // This is the full reset used both at Start and after running out of chips. The first
        // bet of 1 is taken from the 20 chips, as startNextRound does for later rounds.
        chips = 20;
        bet = 1;
        chips -= bet;
        
        buildDeck();
        clearTable();
    }

    /**
     * Create a deck array containing each card. Card codes are
     * represented as an array of length 2 with the first element
     * representing the suit and the second element representing the rank
     * within the suit.
     */
    private void buildDeck()
    {
        int count = 0;
        
        for (int suit = 0; suit < 4; suit++)
        {
            for (int rank = 0; rank < 13; rank++)
            {
                deck[count][0] = suit;
                deck[count][1] = rank;
                
                count++;
            }
        }
    }

    /**
     * Reset the table to a state ready for a new deal. This includes
     * clearing both hands and setting the state back to betting.
     */
    private void clearTable()
    {
        shuffleShoe();
        
        // Only slots 0 to 3 are reset here. dealCards clears slot 4 along with the rest of the
        // unused slots.
        for (int i = 0; i < 4; i++)
        {
            playerCards[i][0] = -1;
            playerCards[i][1] = -1;
            dealerCards[i][0] = -1;
            dealerCards[i][1] = -1;
            playerCardShown[i] = false;
            dealerCardShown[i] = false;
        }
        
        dealerTotals[1] = dealerTotals[0] = 0;
        playerTotals[1] = playerTotals[0] = 0;
        dealerHandText = "";
        playerHandText = "";
        playerHandLen = 0;
        dealerHandLen = 0;
        animating = false;
        // Loss branches never set payoutMultiplier, so they rely on this reset to 0 to make payOut
        // add nothing.
        payoutMultiplier = 0;
        gameState = stateBetting;
        // Resetting the bet here means startNextRound deducts exactly one chip. A player on 0
        // chips ends up with bet 0 and chips 0.
        bet = 1;
        insuranceBet = 0;
        insuranceOffered = false;
        resultText = "";
    }

    /**
     * Bring the round to an end by checking for winnings and offering
     * the player the 'again' command.
     */
    private void endRound()
    {
        // Payout runs before the commands change, so checkBankrupt can add "Again" first. Adding a
        // Command that is already present has no effect in MIDP.
        payOut();
        hideHitStand();
        showAgainQuit();
        refresh();
    }

    /**
     * Load the main image and cut it into the suit icons, the card back
     * and the logo.
     */
    private void loadImages()
    {
        // Cut the loaded images into the following pieces.
        // x, y, width, height
        int [][]trims =
        {
            {0, 0, 13, 15},
            {14, 0, 13, 15},
            {30, 0, 13, 15},
            {44, 0, 13, 15},
            {90, 0, 14, 28}, // Card back
            {0, 20, 88, 8} // Logo
        };
        
        Image []images = new Image[trims.length];
        Image mainImage = null;
        try
        {
            mainImage = Image.createImage("/images.png");
        }
        catch (IOException e)
        {
            logMessage("Failed to load main image");
        }
        
        int count = trims.length;
        for (int i = 0; i < count; i++)
        {
            int offsetX = trims[i][0];
            int offsetY = trims[i][1];
            int width = trims[i][2];
            int height = trims[i][3];
            
            // Each piece is a blank mutable image, and the sheet is drawn into it at a negative
            // offset, so only the trimmed rectangle lands inside.
            images[i] = Image.createImage(width, height);
            images[i].getGraphics().drawImage(
                mainImage, 0 - offsetX, 0 - offsetY, Graphics.TOP |
                Graphics.LEFT);
        }

        // The second and third pieces are swapped between suitIcon1 and suitIcon2. Card drawing
        // goes through these fields, so the trim order alone does not fix which picture a suit
        // index gets.
        suitIcon0 = images[0];
        suitIcon2 = images[1];
        suitIcon1 = images[2];
        suitIcon3 = images[3];
        cardBackImage = images[4];
        logoImage = images[5];

        mainImage = null;
        images = null;
        // SplashCanvas shows "Loading" until this flag clears, because the image fields are null
        // before then.
        loading = false;
        
        splashCanvas.repaint();
    }

    /**
     * Take a number of cards from the top of the shoe and return them
     * in an array.
     *
     * @param desiredCount the number of cards to take.
     * @return a [desiredCount][2] array.
     */
    private int[][] drawCards(int desiredCount)
    {
        drawnCards = new int[desiredCount][2];
        for (int i = 0; i < desiredCount; i++)
        {
            drawnCards[i][0] = shoe[0][0];
            drawnCards[i][1] = shoe[0][1];
            
            for (int remainder = 1; remainder < 10; remainder++)
            {
                // Rows move by reference, not by copy, so after a shift the last two slots hold
                // the same row. Ten cards are enough for a round: four on the deal, then at most
                // three more per hand, because each hand stops at five cards.
                shoe[remainder - 1] = shoe[remainder];
            }
        }
        
        return drawnCards;
    }

    /**
     * Fill the shoe with ten different cards picked at random from the
     * deck.
     */
    private void shuffleShoe()
    {
        int deckSize = deck.length;
        // The shoe is rebuilt from the full deck every time the table is cleared, so each round
        // draws from an unreduced deck.
        shoe = new int[10][2];
        int []usedIndexes = new int[shoe.length];
        // Mark every slot as unused so that any deck index can be picked.
        for (int i = 0; i < usedIndexes.length; i++)
        {
            usedIndexes[i] = -1;
        }
        
        for (int i = 0; i < shoe.length; i++)
        {
            do
            {
                // Redraws until it finds a deck index not yet in the shoe, so the ten cards in the
                // shoe are distinct. With at most 10 of 52 taken, retries stay rare.
                shuffleIndex = Math.abs(random.nextInt()) % deckSize;
            }
            while (countOccurrences(usedIndexes, shuffleIndex) > 0);
            
            shoe[i][0] = deck[shuffleIndex][0];
            shoe[i][1] = deck[shuffleIndex][1];
            
            usedIndexes[i] = shuffleIndex;
        }
    }

    /**
     * Count the number of occurrences of a value in an array. This is
     * used to check whether or not a card has been used already when
     * shuffling.
     *
     * @param array the array to search.
     * @param search the value to find.
     * @return the number of occurrences.
     */
    private int countOccurrences(int []array, int search)
    {
        int count = 0;
        
        for (int value: array)
        {
            if (value == search)
            {
                count++;
            }
        }
        
        return count;
    }

    /**
     * Deal an initial pair of cards to both player and dealer.
     */
    private void dealCards()
    {
        // The state is set before the animator starts. DealAnimator picks which hand to reveal
        // from gameState.
        gameState = statePlayerTurn;
        
        try
        {
            // Alter the command buttons.
            hideDealQuit();
            showHitStand();
            
            drawnCards = drawCards(4);

            int j = 0;
            // playerHandLen is 0 after clearTable, so all five slots are written. The four cards
            // go alternately to dealer and player: drawn 0 and 2 to the dealer, 1 and 3 to the
            // player. Slots 2 to 4 become -1.
            for (int i = playerHandLen; i < 5; i++)
            {
                if (j < drawnCards.length)
                {
                    dealerCards[i][0] = drawnCards[j][0];
                    dealerCards[i][1] = drawnCards[j][1];
                    
                    playerCards[i][0] = drawnCards[j + 1][0];
                    playerCards[i][1] = drawnCards[j + 1][1];

                    j += 2;
                }
                else
                {
                    // No more drawn cards; clear the remaining slots.
                    dealerCards[i][0] = -1;
                    dealerCards[i][1] = -1;
                    playerCards[i][0] = -1;
                    playerCards[i][1] = -1;
                }
            }

            // The dealer's first card is dealt face up, which is what makes the Ace test for
            // insurance visible. The second stays face down until the dealer's turn.
            dealerCardShown[0] = true;
            dealerCardShown[1] = false;
            playerCardShown[0] = false;
            playerCardShown[1] = false;
            
            // The lengths are set before the animator starts because it reveals exactly
            // playerHandLen cards.
            playerHandLen = 2;
            dealerHandLen = 2;
            
            // Start the dealing animation.
            animating = true;
            dealAnimator = new DealAnimator(this, 1);
            dealAnimator.start();
            
            // Show the deal.
            refresh();
        }
        catch (Exception e)
        {
            logMessage("ex: deal command\n" + e);
        }
    }

    /**
     * Deal another card to the player and set the state to the players
     * turn.
     */
    private void hit()
    {
        gameState = statePlayerTurn;
        
        try
        {
            drawnCards = drawCards(1);
            
            // Add the card to the player's hand.
            playerCards[playerHandLen][0] = drawnCards[0][0];
            // Callers keep the hand at five cards or fewer. resolvePlayerHand hands over to the
            // dealer at five, and this index would run past the array otherwise.
            playerCards[playerHandLen][1] = drawnCards[0][1];
            playerHandLen++;
        }
        catch (Exception e)
        {
            logMessage("ex: hit command\n" + e);
        }
        
        animating = true;
        dealAnimator = new DealAnimator(this, 1);
        dealAnimator.start();
                
        refresh();
    }

    /**
     * Stand after having pressed the stand command. This means that
     * the player will not be taking another card and will play out the
     * dealer's hand.
     */
    private void stand()
    {
        playDealerTurn();
    }

    /**
     * Accept insurance by setting the insurance bet and enabling the
     * hit and stand commands.
     */
    private void takeInsurance()
    {
        gameState = statePlayerTurn;
        // Integer halving with a floor of 1: a bet of 5 gives 2, and a bet of 1 gives 0, raised to
        // 1. Chips are not touched here. resolveDealerHand only checks whether this is above zero.
        insuranceBet = bet / 2;
        insuranceBet = (insuranceBet < 1) ? 1 : insuranceBet;

        hideInsuranceCommands();
        showHitStand();
        refresh();
    }

    /**
     * Deny insurance and enable the hit and stand commands.
     */
    private void declineInsurance()
    {
        gameState = statePlayerTurn;
        insuranceBet = 0;

        hideInsuranceCommands();
        showHitStand();
        refresh();
    }

    /**
     * Reset the table and let the player place another bet because
     * the winnings or losses have already been applied.
     */
    private void startNextRound()
    {
        // Once the player is out of chips, "Again" starts a fresh session with 20 chips instead of
        // dealing on an empty stack.
        if (gameState == stateBust)
        {
            newSession();
        }
        else
        {
            clearTable();

            // Deduct the bet for the new hand.
            if (chips - bet < 0)
            {
                bet = chips;
                chips = 0;
            }
            else
            {
                chips -= bet;
            }
        }
        
        hideAgainQuit();
        showDealQuit();
        refresh();
    }

    /**
     * Begin play and show the game canvas.
     */
    private void startFromMenu()
    {
        hideMenuCommands();
        // The session is set up before the canvas becomes current, so its first paint shows the
        // betting state.
        newSession();
        display.setCurrent(gameCanvas);
        showDealQuit();
    }

    /**
     * Go back to the menu to view the scoring screen or reset the
     * game.
     */
    private void quitToMenu()
    {
        display.setCurrent(splashCanvas);
        // The session is left as it is. Start from the menu always begins a new one with 20 chips.
        hideAgainQuit();
        showMenuCommands();
    }
    
    /**
     * Clean up the application and terminate it.
     */
    private void exitApp()
    {
        dealAnimator = null;
        
        // In MIDP, notifyDestroyed does not call destroyApp, so any cleanup has to be called here
        // first.
        destroyApp(false);
        notifyDestroyed();
    }
    
    /**
     * Add up the player's hand and process the state appropriately.
     * Important: this should only be called when it is the player's
     * turn.
     */
    private void resolvePlayerHand()
    {
        playerTotals = computeTotals(playerCards, playerHandLen);
        playerHandText = describeTotals(playerTotals);

        // A 21 on exactly two cards pays winMultiplier * 5 and ends the round without the dealer
        // playing.
        if ((playerTotals[0] == 21 || playerTotals[1] == 21) &&
            playerHandLen == 2)
        {
            gameState = stateWin;
            payoutMultiplier = winMultiplier * 5;
            resultText = "Blackjack!";
            endRound();
        }
        else if ((playerTotals[0] == 21 || playerTotals[1] == 21) &&
            playerHandLen > 2)
        {
            // Reaching 21 with more cards stops the player's turn automatically, and the dealer
            // then plays against 21.
            playerHandText = playerTotals[2] + "";
            playDealerTurn();
        }
        else if (playerTotals[0] == 0 && playerTotals[1] == 0)
        {
            // The player busted.
            playerHandText = playerTotals[2] + "";
            gameState = stateLose;
            resultText = "Busted!";
            endRound();
        }
        else if (playerHandLen == 5)
        {
            // Five cards is the limit of the hand arrays, so the turn passes to the dealer
            // whatever the total.
            playerHandText = playerTotals[2] + "";
            playDealerTurn();
        }
        
        refresh();
    }

    /**
     * Add up the dealer's hand, determine which hand value to compare
     * with the player's hand and process the state appropriately.
     * Important: this should only be called when it is the dealer's turn.
     */
    private void resolveDealerHand()
    {
        dealerTotals = computeTotals(dealerCards, dealerHandLen);
        dealerHandText = describeTotals(dealerTotals);

        // playerTotal is the value frozen in playDealerTurn. A dealer two-card 21 beats any player
        // hand except 21.
        if ((dealerTotals[0] == 21 || dealerTotals[1] == 21) &&
            dealerHandLen == 2 && playerTotal != 21)
        {
            // Blackjack for the dealer and not for the player.
            gameState = stateLose;
            resultText = "Blackjack!";
            if (insuranceBet > 0)
            {
                // Insurance pays back half the bet, rounded up.
                chips += bet - bet / 2;
                // The refund is the bet minus half of it, rounded down. A bet of 5 returns 3 and a
                // bet of 1 returns 1.
                checkBankrupt();
            }

            endRound();
        }
        else if ((dealerTotals[0] == 21 || dealerTotals[1] == 21) &&
            dealerHandLen > 2)
        {
            // The dealer hit to 21.
            dealerHandText = dealerTotals[2] + "";
            settleAgainstDealer();
        }
        else if (dealerTotals[0] == 0 && dealerTotals[1] == 0)
        {
            // The dealer busted.
            dealerHandText = dealerTotals[2] + "";
            gameState = stateWin;
            payoutMultiplier = winMultiplier;
            resultText = "Dealer Bust!";
            endRound();
        }
        else if ((dealerTotals[0] > playerTotal && dealerTotals[0] < 21) ||
            (dealerTotals[1] > playerTotal && dealerTotals[1] < 21))
        {
            // The dealer had a better score than the player.
            dealerHandText = dealerTotals[2] + "";
            gameState = stateLose;
            resultText = "You Lose!";
            endRound();
        }
        else if (dealerTotals[0] < 17 && dealerTotals[1] < 17)
        {
            // The dealer still needs to take cards to bring the score up
            // to 17.
            if (dealerHandLen == 5)
            {
                // The dealer was going to request another card but
                // couldn't because the hand was five cards long so the
                // dealer's hand is over.
                dealerHandText = dealerTotals[2] + "";
                settleAgainstDealer();
            }
        }
        else
        {
            // The dealer needs to stand.
            dealerHandText = dealerTotals[2] + "";
            settleAgainstDealer();
        }
        
        refresh();
    }

    /**
     * Compare the dealer score with the player score and properly
     * update the state.
     */
    private void settleAgainstDealer()
    {
        dealerTotal = bestTotal(dealerTotals);
        dealerHandText = dealerTotal + "";

        if (playerTotal > dealerTotal)
        {
            gameState = stateWin;
            payoutMultiplier = winMultiplier;
            resultText = "Win!";
        }
        else if (dealerTotal > playerTotal)
        {
            gameState = stateLose;
            resultText = "You Lose!";
        }
        else
        {
            // The player ties with the dealer.
            gameState = statePush;
            payoutMultiplier = pushMultiplier;
            resultText = "Push!";
        }

        endRound();
    }

    /**
     * Add up cards in a hand according to the rules of blackjack whereby
     * Aces can have soft values.
     *
     * @param hand the array of cards in the hand
     * @param handLen the number of cards to read out of hand.
     * @return an array containing the total with one Ace counted as 11
     * and the rest as 1, the total with every Ace counted as 1, and
     * this is followed by the preferable total to display.
     */
    private int[] computeTotals(int [][]hand, int handLen)
    {
        hardTotal = 0;
        aceCount = 0;
        int [] totals = new int[3];

        totals[2] = totals[1] = totals[0] = 0;
        
        // Count the Aces and add up the other cards.
        for (int i = 0; i < handLen; i++)
        {
            // An Ace is recognised by its value of 11 in rankValues, so changing that entry would
            // stop Aces from being counted as soft.
            if (rankValues[hand[i][1]] == 11)
            {
                aceCount++;
            }
            else
            {
                hardTotal += rankValues[hand[i][1]];
            }
        }
        
        // With Aces, the first total counts one Ace as 11 and the rest
        // as 1, the second total counts every Ace as 1. For example,
        // an Ace and a 10 give 10 + 11 + (1 - 1) = 21 and 11.
        if (aceCount != 0)
        {
            // One Ace counts as 11, the remaining Aces count as 1.
            totals[0] = hardTotal + 11 + (aceCount - 1);

            // The loop only keeps its last assignment, hardTotal + aceCount, which is every Ace
            // counted as 1. For A, A, 9: hardTotal 9, totals[0] = 9 + 11 + 1 = 21, totals[1] = 11.
            for (int i = 0; i < aceCount; i++)
            {
                totals[1] = hardTotal + i + 1;
            }
        }
        else
        {
            totals[0] = hardTotal;
            totals[1] = 0;
        }

        // The useful logic starts out with a higher value bias, so
        // if by counting an Ace as 11 it brings the total to below
        // 22 then that option is taken. Otherwise the Ace will be
        // forced to count as 1.
        if ((totals[0] < totals[1]) || (totals[0] >= 22 && totals[1] != 0))
        {
            // A soft total of 22 or more falls back to the hard total. For A, 6, 9: hardTotal 15,
            // soft 26, hard 16, so the best total is 16. Without Aces totals[1] is 0 and the best
            // total is the plain sum, which may be over 21.
            totals[2] = totals[1];
        }
        else
        {
            totals[2] = totals[0];
        }
        
        // Finally, set display conditions.
        totals[0] = clampTotal(totals[0]);
        // Zero marks both a busted total and an absent hard total. Callers read "both zero" as a
        // bust, so an empty hand (handLen 0) also reads as busted. totals[2] is not clamped, so
        // 10, 9, 5 shows as 24.
        totals[1] = clampTotal(totals[1]);
        // A total of 21 wins the display alone. A, 6 shows "17 or 7", but A, 10 shows only "21".
        if (totals[0] == 21)
        {
            totals[1] = 0;
        }
        else if (totals[1] == 21)
        {
            totals[0] = 0;
        }
        
        return totals;
    }

    /**
     * Convert a totals array into a user-presentable string.
     *
     * @param totals an integer array as generated by
     * {@link #computeTotals(int[][],int)}.
     * @return a string representation of the totals.
     */
    private String describeTotals(int []totals)
    {
        if (totals[0] == 0 || totals[1] == 0)
        {
            return totals[2] + "";
        }
        else
        {
            return totals[0] + " or " + totals[1];
        }
    }

    /**
     * Return the best total where the item in the array at index 0 is
     * the higher soft total, and the item in the array at index 1 is
     * the high hard total.
     *
     * @param totalsArray the array of totals for a hand.
     */
    private int bestTotal(int []totalsArray)
    {
        // A zero soft total means it busted or was dropped in favour of a hard 21, so the hard
        // total is used. If both are 0 the result is 0, which loses to any player total.
        if (totalsArray[0] == 0)
        {
            return totalsArray[1];
        }
        else
        {
            if (totalsArray[0] > totalsArray[1])
            {
                return totalsArray[0];
            }
            else
            {
                return totalsArray[1];
            }
        }
    }
    
    /**
     * Clamp a hand total to zero if it is over 21, else return the
     * total.
     *
     * @param total the total to clamp.
     */
    private int clampTotal(int total)
    {
        if (total > 21)
        {
            return 0;
        }
        else
        {
            return total;
        }
    }

    /**
     * Add the resulting winnings to the player's chip count, or in the
     * case of a loss, nothing is added.
     */
    private void payOut()
    {
        // The stake was taken from chips when the round was set up. A loss therefore adds nothing,
        // a push (x1) returns the stake, a win (x2) returns it doubled and a two-card 21 (x10)
        // pays ten times. Betting 3 on a blackjack adds 30.
        chips += bet * payoutMultiplier;
        checkBankrupt();
    }

    /**
     * Cause a player bust state if there aren't enough funds to place a
     * bet.
     */
    private void checkBankrupt()
    {
        if (chips < 1)
        {
            chips = 0;
            bet = 0;
            // The state change is what lets startNextRound begin a new session and lets paint show
            // the bankrupt banner.
            gameState = stateBust;
            gameCanvas.addCommand(cmdAgain);
        }
        
        refresh();
    }

    /**
     * Change the game state to the dealer's turn and disable the hit
     * and stand commands, while starting the dealer hand animation.
     */
    private void playDealerTurn()
    {
        gameState = stateDealerTurn;
        // Hit and Stand are removed before the animator thread starts, so the player cannot add
        // cards during the dealer's turn.
        hideHitStand();
        // The player's total is fixed here. resolveDealerHand and settleAgainstDealer compare
        // against this value and do not recompute the player's hand.
        playerTotal = bestTotal(playerTotals);
        playerHandText = playerTotal + "";
        
        animating = true;
        // Four steps means step 0 turns over the dealer's hidden card and steps 1 to 3 each draw
        // one card. That caps the dealer at the five slots the hand arrays hold.
        dealAnimator = new DealAnimator(this, 4);
        dealAnimator.start();
        refresh();
    }

    /**
     * Called when a command is pressed. This decides which command was
     * pressed based on comparison, and performs a corresponding action.
     *
     * @param command the command that was pressed.
     * @param display the display that the command was pressed on.
     */
    public void commandAction(Command command, Displayable display)
    {
        // Commands are compared by identity with the final fields, so a new Command with the same
        // label would not match. Hit and Stand wait until the cards being dealt are showing.
        if (command == cmdAgain)
        {
            startNextRound();
        }
        else if (command == cmdDeal)
        {
            dealCards();
        }
        else if (command == cmdHit && !animating)
        {
            hit();
        }
        else if (command == cmdStand && !animating)
        {
            stand();
        }
        else if (command == cmdYes)
        {
            takeInsurance();
        }
        else if (command == cmdNo)
        {
            declineInsurance();
        }
        else if (command == cmdQuit)
        {
            quitToMenu();
        }
        else if (command == cmdStart)
        {
            startFromMenu();
        }
        else if (command == cmdExit)
        {
            exitApp();
        }
    }
    
    /**
     * Remove the buttons to take insurance.
     */
    private void hideInsuranceCommands()
    {
        gameCanvas.removeCommand(cmdYes);
        gameCanvas.removeCommand(cmdNo);
    }

    /**
     * Add the buttons to take insurance.
     */
    private void showInsuranceCommands()
    {
        gameCanvas.addCommand(cmdYes);
        gameCanvas.addCommand(cmdNo);
    }
    
    /**
     * Remove the buttons to hit and stand.
     */
    private void hideHitStand()
    {
        gameCanvas.removeCommand(cmdHit);
        gameCanvas.removeCommand(cmdStand);
    }
    
    /**
     * Add the commands to hit and stand.
     */
    private void showHitStand()
    {
        gameCanvas.addCommand(cmdHit);
        gameCanvas.addCommand(cmdStand);
    }
    
    /**
     * Remove the buttons to deal and quit.
     */
    private void hideDealQuit()
    {
        gameCanvas.removeCommand(cmdQuit);
        gameCanvas.removeCommand(cmdDeal);
    }
    
    /**
     * Add the buttons to deal and quit and set the command listener.
     */
    private void showDealQuit()
    {
        gameCanvas.addCommand(cmdDeal);
        gameCanvas.addCommand(cmdQuit);
        gameCanvas.setCommandListener(this);
    }
    
    /**
     * Remove the buttons to quit and play again.
     */
    private void hideAgainQuit()
    {
        gameCanvas.removeCommand(cmdQuit);
        gameCanvas.removeCommand(cmdAgain);
    }

    /**
     * Add the buttons to play again and quit.
     */
    private void showAgainQuit()
    {
        gameCanvas.addCommand(cmdAgain);
        gameCanvas.addCommand(cmdQuit);
    }

    /**
     * Remove the buttons to start and exit.
     */
    private void hideMenuCommands()
    {
        splashCanvas.removeCommand(cmdExit);
        splashCanvas.removeCommand(cmdStart);
    }
    
    /**
     * Add the buttons to start and exit.
     */
    private void showMenuCommands()
    {
        splashCanvas.addCommand(cmdStart);
        splashCanvas.addCommand(cmdExit);
        splashCanvas.setCommandListener(this);
    }
    
    /**
     * Dump hand information to the console.
     */
    private void dumpHand(int [][]hand)
    {
        // Prints every slot, including -1 empty ones, not just the cards in play.
        for (int i = 0; i < hand.length; i++)
        {
            logMessage(i + ": " + hand[i][0] + "," + hand[i][1]);
        }
    }

    /**
     * Dump the current state important to the animation and drawing
     * of the main table area to the console.
     */
    private void dumpState()
    {
        logMessage("playerHandLen: " + playerHandLen + "\tdealerHandLen: " +
            dealerHandLen);
        
        for (int i = 0; i < 5; i++)
        {
            logMessage(i + "\t " + playerCardShown[i] + "\t" + 
                dealerCardShown[i]);
        }
    }
    
    public void logMessage(String msg)
    {
        System.out.println(msg);
    }

    /**
     * A Canvas containing text explaining the scoring system.
     */
    static class ScoringCanvas
        extends Canvas
    {
        private final Blackjack game;
        private int textX;
        private int rightX;
        private int textY;

        /**
         * Constructs a new instance around the given instance.
         *
         * @param blackjack the main game class for reference.
         */
        ScoringCanvas(Blackjack blackjack)
        {
            game = blackjack;
        }

        /**
         * Paint background and scoring objects.
         */
        public void paint(Graphics g)
        {
            g.setColor(game.tableColor);
            g.fillRect(0, 0, screenWidth, screenHeight);

            g.setColor(game.buttonColor);
            g.fillRoundRect(panelX + 2, panelY + 2, 92, 96, 8, 8);
            
            g.setColor(game.whiteColor);
            int anchor = Graphics.TOP | Graphics.LEFT;
            textX = panelX + 6;
            rightX = panelX + game.panelWidth - 4;
            textY = panelY + 1;
            g.drawString("Blackjack", textX, textY, anchor);
            g.drawString("High", textX, textY + 10, anchor);
            g.drawString("Push", textX, textY + 20, anchor);
            g.drawString("A", textX, textY + 35, anchor);
            g.drawString("K,Q,J,10", textX, textY + 45, anchor);
            g.drawString("9-2", textX, textY + 55, anchor);
            g.drawString("Insurance", textX, textY + 70, anchor);
            g.drawString("Dealer stand", textX, textY + 80, anchor);
            
            g.setColor(game.yellowColor);
            anchor = Graphics.TOP | Graphics.RIGHT;
            // These multipliers repeat winMultiplier * 5, winMultiplier and pushMultiplier. They
            // are plain text and need changing by hand if those values change.
            g.drawString("x10", rightX, textY, anchor);
            g.drawString("x2", rightX, textY + 10, anchor);
            g.drawString("x1", rightX, textY + 20, anchor);
            g.drawString("11 or 1", rightX, textY + 35, anchor);
            g.drawString("10", rightX, textY + 45, anchor);
            g.drawString("9-2", rightX, textY + 55, anchor);
            g.drawString("2:1", rightX, textY + 70, anchor);
            // Matches the 17 threshold in resolveDealerHand.
            g.drawString("17", rightX, textY + 80, anchor);
            
            g.setColor(game.tableColor);
            g.drawLine(textX, textY + 35, rightX, textY + 35);
            g.drawLine(textX, textY + 70, rightX, textY + 70);
        }

        /**
         * Go back to the splash canvas when the keyboard action is
         * pressed.
         *
         * @param keyCode The keyCode of the key that was pressed.
         */
        public void keyPressed(int keyCode)
        {
            int action = getGameAction(keyCode);
            if (action == Canvas.FIRE)
            {
                game.display.setCurrent(game.splashCanvas);
            }
        }
    }

    /**
     * A Canvas containing a logo for the game.
     */
    static class SplashCanvas
        extends Canvas
    {
        private final Blackjack game;
        private final int canvasWidth;
        private final int canvasHeight;
        private int cardStartX;

        /**
         * Constructs a new instance around the given instance.
         *
         * @param blackjack the main game class for reference.
         */
        SplashCanvas(Blackjack blackjack)
        {
            game = blackjack;

            // The size is read once at construction, and paint uses these fixed values.
            canvasWidth = getWidth();
            canvasHeight = getHeight();
        }

        /**
         * Paint background and a logo.
         */
        public void paint(Graphics g)
        {
            g.setColor(game.tableColor);
            g.fillRect(0, 0, canvasWidth, canvasHeight);

            // The image fields are null until loadImages finishes, so they are drawn only after
            // loading is cleared.
            if (!game.loading)
            {
                g.setFont(game.smallFont);
                int anchor = Graphics.TOP | Graphics.LEFT;
                g.drawImage(game.logoImage, panelX + 5, panelY + 12, anchor);

                g.setColor(game.whiteColor);
                g.fillRoundRect(panelX + 12, panelY + 26, 72, 19, 3, 3);
                cardStartX = panelX + 16;
                g.drawImage(game.suitIcon3, cardStartX, panelY + 28, anchor);
                g.drawImage(game.suitIcon0, cardStartX + 16, panelY + 28,
                    anchor);
                g.drawImage(game.suitIcon1, cardStartX + 32, panelY + 28,
                    anchor);
                g.drawImage(game.suitIcon2, cardStartX + 48, panelY + 28,
                    anchor);
                
                g.setColor(game.buttonColor);
                g.fillRoundRect(panelX + 2, panelY + 81, 92, 16, 3, 3);
                
                g.setColor(game.yellowColor);
                anchor = Graphics.TOP | Graphics.HCENTER;
                g.drawString("Press Fire to", centerX, panelY + 50, anchor);
                g.drawString("view scoring", centerX, panelY + 60, anchor);
                g.drawString("www.cardgames.example", centerX, panelY + 83,
                    anchor);
            }
            else
            {
                g.setColor(game.yellowColor);
                int anchor = Graphics.BOTTOM | Graphics.HCENTER;
                g.drawString("Loading", centerX, centerY, anchor);
            }
        }
        
        /**
         * Go to the canvas where the scoring is explained when the
         * game action key is pressed.
         *
         * @param keyCode The keyCode of the key that was pressed.
         */
        public void keyPressed(int keyCode)
        {
            int action = getGameAction(keyCode);
            if (action == Canvas.FIRE)
            {
                game.display.setCurrent(game.scoringCanvas);
            }
        }
    }

    /**
     * A Canvas containing information about the table.
     */
    static class GameCanvas
        extends Canvas
    {
        private final Blackjack game;

        /**
         * Constructs a new instance around the given instance.
         *
         * @param blackjack the main game class for reference.
         */
        GameCanvas(Blackjack blackjack)
        {
            game = blackjack;
        }

        /**
         * Update the display according to the game state.
         *
         * @param g The graphics context.
         */
        public void paint(Graphics g)
        {
            try
            {
                g.setColor(game.tableColor);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(game.buttonColor);
                // The three bars are the dealer area, the player area, and a status bar at panelY
                // + 81 that is shared by banners and totals.
                g.fillRoundRect(panelX + 2, panelY + 3, 92, 36, 3, 3);
                g.fillRoundRect(panelX + 2, panelY + 42, 92, 36, 3, 3);
                g.fillRoundRect(panelX + 2, panelY + 81, 92, 16, 3, 3);

                g.setFont(game.plainFont);
                int anchor = Graphics.TOP | Graphics.HCENTER;
                g.setColor(0x009900);
                g.drawString("Dealer", centerX, panelY + 14, anchor);
                g.drawString("You", centerX, panelY + 53, anchor);

                drawHand(g, game.dealerCards, game.dealerHandLen,
                    game.dealerCardShown, panelY + 6);
                drawHand(g, game.playerCards, game.playerHandLen,
                    game.playerCardShown, panelY + 45);

                // Checked before any state so that no result or total shows while cards are still
                // being dealt.
                if (game.animating)
                {
                    drawBanner(g, game.whiteColor, game.buttonColor, "");
                }
                else if (game.gameState == game.stateBetting)
                {
                    // Display the bet cost and chips at stake.
                    g.setFont(game.plainFont);
                    drawBanner(g, game.whiteColor, game.buttonColor,
                        "Place Bet");

                    g.setFont(game.plainFont);
                    g.setColor(game.yellowColor);
                    anchor = Graphics.TOP | Graphics.LEFT;
                    g.drawString("$" + game.chips, panelX + 3, panelY + 81,
                        anchor);
                    g.setColor(game.redColor);
                    anchor = Graphics.TOP | Graphics.RIGHT;
                    g.drawString("$" + game.bet, panelX + game.panelWidth - 3,
                        panelY + 81, anchor);
                }
                else if (game.gameState == game.statePlayerTurn ||
                    game.gameState == game.stateDealerTurn)
                {
                    drawHandTotals(g, game.whiteColor, game.whiteColor);
                }
                else if (game.gameState == game.stateInsurance)
                {
                    drawBanner(g, game.blackColor, game.yellowColor,
                        game.resultText);
                }
                else if (game.gameState == game.stateWin)
                {
                    drawBanner(g, game.blackColor, game.yellowColor,
                        game.resultText);
                    drawHandTotals(g, game.redColor, game.blackColor);
                }
                else if (game.gameState == game.stateLose)
                {
                    drawBanner(g, game.blackColor, game.orangeColor,
                        game.resultText);
                    drawHandTotals(g, game.blackColor, game.redColor);
                }
                else if (game.gameState == game.statePush)
                {
                    drawBanner(g, game.blackColor, game.orangeColor,
                        game.resultText);
                    drawHandTotals(g, game.whiteColor, game.whiteColor);
                }
                else if (game.gameState == game.stateBust)
                {
                    drawBanner(g, game.whiteColor, game.redColor, "Busted!");
                    drawHandTotals(g, game.redColor, game.whiteColor);
                }
            }
            catch (Exception e)
            {
                game.logMessage("Exception in mainscreen paint:\n" + e);
            }
        }
        
        /**
         * Draw a hand of cards.
         */
        private void drawHand(Graphics g, int [][]hand, int len,
            boolean []shown, int y)
        {
            g.setFont(game.plainFont);
            game.cardX = panelX + 4;
            
            for (int i = 0; i < len; i++)
            {
                if (hand != null)
                {
                    g.setColor(game.whiteColor);
                    // A suit outside 0 to 3, such as the -1 of an empty slot, gives null, and that
                    // card is skipped.
                    game.cardImage = cardImageFor(hand, i);
                    if (game.cardImage != null)
                    {
                        if (shown[i])
                        {
                            drawCard(g, game.cardImage, game.cardX, y);
                            g.setColor(game.blackColor); 
                            g.drawString(game.rankLabels[hand[i][1]],
                                game.cardX + 8, y + 16,
                                Graphics.TOP | Graphics.HCENTER);
                        }
                        else
                        {
                            drawCard(g, game.cardBackImage, game.cardX, y);
                        }
                    }
                }
                
                // Cards are 16 wide with an 18-pixel pitch. Five cards starting at panelX + 4 end
                // at panelX + 92, inside the 96-pixel panel.
                game.cardX += 18;
            }
        }
        
        /**
         * Draw a card with a large card image inside.
         */
        private void drawCard(Graphics g, Image image, int x, int y)
        {
            g.fillRoundRect(x, y, 16, 30, 3, 3);
            int anchor = Graphics.TOP | Graphics.LEFT;
            // The 1-pixel inset leaves a white border, and the 14 by 28 card back fills the 16 by
            // 30 face exactly.
            g.drawImage(image, x + 1, y + 1, anchor);
        }
        
        /**
         * Draw the hand totals in separate colours, as set in the
         * arguments.
         */
        private void drawHandTotals(Graphics g, int playerColor,
            int dealerColor)
        {
            g.setColor(playerColor);
            int anchor = Graphics.TOP | Graphics.RIGHT;
            g.drawString(game.playerHandText, panelX + game.panelWidth - 4,
                panelY + 81, anchor);
            g.setColor(dealerColor);
            anchor = Graphics.TOP | Graphics.LEFT;
            g.drawString(game.dealerHandText, panelX + 4, panelY + 81, anchor);
        }
        
        /**
         * Fill the bottom bar in the given background colour and
         * horizontally centre some text on it in the given colour.
         */
        private void drawBanner(Graphics g, int textColor, int bgColor,
            String text)
        {
            g.setColor(bgColor);
            // Redraws the status bar, covering whatever totals or amounts were drawn there
            // earlier.
            g.fillRoundRect(panelX + 2, panelY + 81, 92, 16, 3, 3);
            g.setColor(textColor);
            int anchor = Graphics.TOP | Graphics.HCENTER;
            g.drawString(text, centerX, panelY + 81, anchor);
        }
        
        /**
         * Respond to key presses.
         */
        public void keyPressed(int keyCode)
        {
            int action = getGameAction(keyCode);
            // Each bet step moves one chip between chips and bet, so their sum stays the same
            // while betting. The bet stays between 1 and 50, and it can only go up while at least
            // one chip remains.
            if (action == Canvas.UP && game.gameState == game.stateBetting)
            {
                // Increase bet if there are enough chips.
                if (game.bet + 1 < 51 && game.chips - 1 > -1)
                {
                    game.bet++;
                    game.chips--;
                    
                    repaint();
                }
            }
            else if (action == Canvas.DOWN &&
                game.gameState == game.stateBetting)
            {
                // Decrease the bet unless it is already at the minimum.
                if (game.bet - 1 > 0)
                {
                    game.bet--;
                    game.chips++;
                    
                    repaint();
                }
            }
        }

        /**
         * Given the suit, return the corresponding image.
         */
        private Image cardImageFor(int [][]cardArray, int index)
        {
            // This uses the shared game field, so cardImage is overwritten on every call.
            game.cardImage = null;

            // Check the suit
            if (cardArray[index][0] == game.suitIndex3)
            {
                game.cardImage = game.suitIcon3;
            }
            else if (cardArray[index][0] == game.suitIndex0)
            {
                game.cardImage = game.suitIcon0;
            }
            else if (cardArray[index][0] == game.suitIndex1)
            {
                game.cardImage = game.suitIcon1;
            }
            else if (cardArray[index][0] == game.suitIndex2)
            {
                game.cardImage = game.suitIcon2;
            }
            
            return game.cardImage;
        }
    }

    /**
     * A class to manage dealing card images onto the table using a
     * delay.
     */
    static class DealAnimator
        extends Thread
    {
        private final Blackjack game;
        private int stepCount;
        private int cardCount;
        private boolean []cardRevealed;

        /**
         * Constructs a new instance around the given instance.
         *
         * @param blackjack the main game class for reference.
         * @param stepCount the number of steps needed to draw the cards.
         */
        public DealAnimator(Blackjack blackjack, int stepCount)
        {
            game = blackjack;
            this.stepCount = stepCount;
        }

        /**
         * New thread context.
         */
        public void run()
        {
            for (int i = 0; i < stepCount; i++)
            {
                // The animator runs on its own thread and reads and writes game fields, commands
                // and the state directly. Which hand it reveals depends on gameState at each step.
                if (game.gameState == game.statePlayerTurn ||
                    game.gameState == game.stateBetting ||
                    game.gameState == game.stateLose)
                {
                    // Reveal the player's cards.
                    cardCount = game.playerHandLen;
                    cardRevealed = game.playerCardShown;
                }
                else if (game.gameState == game.stateDealerTurn)
                {
                    // After the first step, draw a card for the dealer
                    // and pause a moment.
                    if (i > 0)
                    {
                        // The dealer draws from step 1 onwards. Step 0 only reveals the card
                        // already dealt face down.
                        game.drawnCards = game.drawCards(1);            
                        game.dealerCards[game.dealerHandLen][0] =
                            game.drawnCards[0][0];
                        game.dealerCards[game.dealerHandLen][1] =
                            game.drawnCards[0][1];
                        game.dealerHandLen++;
                        
                        sleepMillis(500);
                    }
                    
                    cardCount = game.dealerHandLen;
                    cardRevealed = game.dealerCardShown;
                }
                
                // cardRevealed is the same array as the game's shown flags, so marking it here
                // updates the canvas directly. The assignments back to the game after the loop
                // point at the same array.
                for (int j = 0; j < cardCount; j++)
                {
                    game.refresh();

                    // Only cards that are still face down get the 350 ms pause, so cards already
                    // showing redraw straight away.
                    if (!cardRevealed[j])
                    {
                        sleepMillis(350);
                    }
                    cardRevealed[j] = true;

                    game.refresh();
                }
                // Clearing this flag lets paint show totals and results again. While it is set,
                // the bottom bar is drawn blank.
                game.animating = false;
                
                if (game.gameState == game.stateBetting)
                {
                    game.playerCardShown = cardRevealed;
                    
                    game.gameCanvas.addCommand(game.cmdDeal);
                    game.refresh();
                }
                else if (game.gameState == game.statePlayerTurn)
                {
                    game.playerCardShown = cardRevealed;
                    // The player's hand is checked only once its cards are showing. A bust or 21
                    // ends the turn from this thread.
                    game.resolvePlayerHand();
                    
                    game.refresh();
                }
                else if (game.gameState == game.stateDealerTurn)
                {
                    sleepMillis(500);
                    game.dealerCardShown = cardRevealed;
                    // A dealer loss, win or push ends the round inside this call. A total under 17
                    // leaves the state at stateDealerTurn, so the next step draws again.
                    game.resolveDealerHand();
                    
                    game.refresh();
                }
            }
            
            // This runs after the hand is resolved, and after every hit animation as well. A round
            // already ended, such as by a two-card 21, is not offered insurance.
            // insuranceOffered limits the offer to once per round, and only clearTable resets it.
            // Rank 12 is the "A" entry in rankLabels.
            if (game.gameState == game.statePlayerTurn &&
                game.dealerCards[0][1] == 12 && !game.insuranceOffered)
            {
                game.gameState = game.stateInsurance;
                game.resultText = "Insurance?";
                // Allow the player to declare insurance.
                game.hideHitStand();
                game.showInsuranceCommands();
                game.insuranceOffered = true;
            }
        }

        /**
         * Sleep for the set amount of milliseconds.
         */
        private void sleepMillis(long ms)
        {
            // An interrupt only cuts the pause short. The animation carries on.
            try
            {
                Thread.sleep(ms);
            }
            catch (InterruptedException ie) { }
        }
    }
}
