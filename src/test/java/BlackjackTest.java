/*
 * Drives the Blackjack MIDlet under MicroEmulator's windowless host as a JUnit suite in which
 * every test shares one running instance. launch starts the host and keeps the MIDlet. The helpers
 * read its private fields by reflection, press soft keys by calling commandAction with the
 * MIDlet's own Command fields, and send key codes straight to its canvases. Most game tests begin
 * with start, which returns to the menu and opens a fresh session, then stack the shoe so each
 * dealt card is known before checking totals, results and chips. press waits for the deal animator
 * threads to end so each check sees a settled table.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Plays the jobs of the MIDlet as started by its host, MicroEmulator, with no window.
 */
public class BlackjackTest
{
    /**
     * Shared by every test, so each test must reach a known screen itself rather than rely on what
     * an earlier test left.
     */
    private static Blackjack game;

    /**
     * Also called directly by the first and last tests to relaunch, so it must work when the host
     * is already running.
     */
    @BeforeClass
    public static void launch() throws Exception
    {
        // Runs the host in-process with record stores kept in memory and the MIDlet loaded by the
        // system class loader, which makes getCurrentMIDlet return an object castable to the
        // test's own Blackjack class.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Blackjack"});
        game = (Blackjack) MIDletBridge.getCurrentMIDlet();
        waitForScreen(Blackjack.SplashCanvas.class);
    }

    // ----- helpers: reach the running MIDlet as its host and its user do -----

    private static Object get(String name) throws Exception
    {
        // Reads a private field of the shared MIDlet; a wrong name fails with NoSuchFieldException
        // instead of a silent default.
        Field field = Blackjack.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(game);
    }

    private static int num(String name) throws Exception
    {
        // Unboxes the field, so a null or non-Integer field fails here with an exception.
        return (Integer) get(name);
    }

    private static Displayable screen()
    {
        return Display.getDisplay(game).getCurrent();
    }

    private static void waitForScreen(Class<?> type) throws Exception
    {
        // Polls up to 200 times at 10 ms, about two seconds, because screen changes may be applied
        // by the host after the call that asked for them returns.
        for (int i = 0; i < 200 && !type.isInstance(screen()); i++)
        {
            Thread.sleep(10);
        }
        // Compares exact classes, so a subclass of the wanted canvas would still fail.
        assertEquals(type, screen().getClass());
    }

    /** The labels of the commands on the current screen, sorted and joined by commas. */
    private static String commands() throws Exception
    {
        // Reaches the Displayable's non-public command list by reflection, since the public API
        // offers no way to read the commands a screen has.
        Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
        getCommands.setAccessible(true);
        List<String> labels = new ArrayList<String>();
        for (Object command : (Vector<?>) getCommands.invoke(screen()))
        {
            labels.add(((Command) command).getLabel());
        }
        // Sorting makes the result independent of the order in which the MIDlet added its
        // commands, so "Hit,Stand" matches either order.
        Collections.sort(labels);
        return String.join(",", labels);
    }

    /** A soft key: the MIDlet's own Command field, then every animator it starts has ended. */
    private static void press(String command) throws Exception
    {
        // Passing the current screen mimics the host, which reports the Displayable on which the
        // command fired.
        game.commandAction((Command) get(command), screen());
        Thread animator;
        do
        {
            // Rereads the field after each join: if the finished animator started another one, the
            // loop joins that too, and it stops only once the field is unchanged across a join,
            // for example null both times.
            animator = (Thread) get("dealAnimator");
            if (animator != null)
            {
                animator.join();
            }
        }
        while (animator != get("dealAnimator"));
    }

    private static void key(int gameAction, int times)
    {
        Displayable canvas = screen();
        // Uses the canvas's own mapping from game action to key code, so the key sent is whatever
        // this host assigns to UP, DOWN or FIRE.
        int code = ((Canvas) canvas).getKeyCode(gameAction);
        for (int i = 0; i < times; i++)
        {
            // Any screen that is neither the game nor the splash canvas is cast to the scoring
            // canvas, so a key sent to another kind of screen throws ClassCastException.
            if (canvas instanceof Blackjack.GameCanvas)
            {
                ((Blackjack.GameCanvas) canvas).keyPressed(code);
            }
            else if (canvas instanceof Blackjack.SplashCanvas)
            {
                ((Blackjack.SplashCanvas) canvas).keyPressed(code);
            }
            else
            {
                ((Blackjack.ScoringCanvas) canvas).keyPressed(code);
            }
        }
    }

    /** From the menu, Start a new session at the table. */
    private static void start() throws Exception
    {
        // Quit is offered only between hands: a hand still in play is stood first.
        if (commands().contains("Stand"))
        {
            press("cmdStand");
        }
        // Quit then Start discards the running session, so chips from earlier tests never carry
        // over.
        press("cmdQuit");
        waitForScreen(Blackjack.SplashCanvas.class);
        press("cmdStart");
        waitForScreen(Blackjack.GameCanvas.class);
    }

    /** Stack the shoe with these ranks, dealer, player, dealer, player, then hits and draws. */
    private static void stack(String... ranks) throws Exception
    {
        // Overwrites the front of the shoe in place, so the next Deal draws these cards in order.
        int[][] shoe = (int[][]) get("shoe");
        List<?> labels = Arrays.asList((String[]) get("rankLabels"));
        for (int i = 0; i < ranks.length; i++)
        {
            // Each card is a pair of suit, cycling 0 to 3, and rank index; a label missing from
            // rankLabels becomes rank -1.
            shoe[i] = new int[] {i % 4, labels.indexOf(ranks[i])};
        }
    }

    private static void deal(String... ranks) throws Exception
    {
        stack(ranks);
        press("cmdDeal");
    }

    /** A new hand is being bet on: a bet of 1 beside these chips, with Deal and Quit. */
    private static void assertBetting(int chips) throws Exception
    {
        // Betting state is 0; a fresh table always starts with 1 chip already moved onto the bet.
        assertEquals(0, num("gameState"));
        assertEquals(1, num("bet"));
        assertEquals(chips, num("chips"));
        assertEquals("Deal,Quit", commands());
    }

    private static void assertRound(String result, int chips) throws Exception
    {
        assertEquals(result, get("resultText"));
        assertEquals(chips, num("chips"));
    }

    // ----- one test a job -----

    @Test
    public void launchCutsTheImagesAndShowsTheSplashMenu() throws Exception
    {
        // Relaunching checks loading from scratch: the asserted sizes confirm that the images were
        // cut from their sources.
        launch();
        assertFalse((Boolean) get("loading"));
        assertEquals(88, ((Image) get("logoImage")).getWidth());
        assertEquals(28, ((Image) get("cardBackImage")).getHeight());
        assertEquals(13, ((Image) get("suitIcon3")).getWidth());
        assertEquals("Exit,Start", commands());
    }

    @Test
    public void fireOpensTheScoringScreenAndFireGoesBack() throws Exception
    {
        // Quit first so that the splash menu is shown whatever state the previous test left.
        press("cmdQuit");
        waitForScreen(Blackjack.SplashCanvas.class);
        key(Canvas.FIRE, 1);
        waitForScreen(Blackjack.ScoringCanvas.class);
        key(Canvas.FIRE, 1);
        waitForScreen(Blackjack.SplashCanvas.class);
    }

    @Test
    public void startBeginsASessionOfTwentyChipsAtTheBettingTable() throws Exception
    {
        start();
        // A session holds 20 chips, and 19 remain after the automatic bet of 1.
        assertBetting(19);
    }

    @Test
    public void upAndDownMoveChipsBetweenTheChipsAndTheBet() throws Exception
    {
        start();
        // Two Ups from bet 1 and chips 19 give bet 3 and chips 17.
        key(Canvas.UP, 2);
        assertEquals(17, num("chips"));
        assertEquals(3, num("bet"));
        // Down stops at a bet of 1, Up when no chip is left.
        key(Canvas.DOWN, 5);
        assertEquals(19, num("chips"));
        assertEquals(1, num("bet"));
        key(Canvas.UP, 25);
        assertEquals(0, num("chips"));
        assertEquals(20, num("bet"));
    }

    @Test
    public void betNeverPassesFifty() throws Exception
    {
        start();
        // Bet 6, chips 14; the player's A+K is blackjack and pays 10 times 6, so 14 + 60 = 74.
        // Again then bets 1 from 74, leaving 73, and Up stops at a bet of 50, which takes 49 more
        // and leaves 24.
        key(Canvas.UP, 5);
        deal("10", "A", "7", "K");
        assertRound("Blackjack!", 74);
        press("cmdAgain");
        key(Canvas.UP, 60);
        assertEquals(50, num("bet"));
        assertEquals(24, num("chips"));
    }

    @Test
    public void dealGivesTwoCardsEachAndOffersHitAndStand() throws Exception
    {
        start();
        // Dealer gets 10 and 7, player A and 6, so the ace counts as 11 or 1: "17 or 7". The
        // dealer's second card stays hidden.
        deal("10", "A", "7", "6");
        assertEquals(2, num("gameState"));
        assertEquals("17 or 7", get("playerHandText"));
        assertEquals(true, ((boolean[]) get("dealerCardShown"))[0]);
        assertEquals(false, ((boolean[]) get("dealerCardShown"))[1]);
        assertEquals(true, ((boolean[]) get("playerCardShown"))[1]);
        assertEquals("Hit,Stand", commands());
    }

    @Test
    public void twoCardTwentyOneIsBlackjackPayingTenTimes() throws Exception
    {
        start();
        key(Canvas.UP, 2);
        // A dealer Ace makes no insurance offer once the round is over.
        deal("A", "A", "7", "K");
        assertRound("Blackjack!", 17 + 30);
        assertEquals(4, num("gameState"));
        assertEquals("Again,Quit", commands());
    }

    @Test
    public void hitOverTwentyOneBustsAndLosesTheBet() throws Exception
    {
        start();
        key(Canvas.UP, 2);
        // Player 10+5 draws 10 to make 25 and loses the bet of 3, leaving chips at 17.
        deal("10", "10", "7", "5", "10");
        press("cmdHit");
        assertEquals(5, num("gameState"));
        assertRound("Busted!", 17);
        assertEquals("25", get("playerHandText"));
    }

    @Test
    public void handTotalsCountAcesSoftOrHard() throws Exception
    {
        start();
        // A+6 plus 9 can only count the ace as 1, giving a single total of 16; A+A shows "12 or
        // 2".
        deal("10", "A", "7", "6", "9");
        press("cmdHit");
        assertEquals("16", get("playerHandText"));
        assertEquals(2, num("gameState"));
        press("cmdStand");
        press("cmdAgain");
        deal("10", "A", "7", "A");
        assertEquals("12 or 2", get("playerHandText"));
    }

    @Test
    public void hittingToTwentyOneOrFiveCardsHandsTheTurnToTheDealer() throws Exception
    {
        start();
        // Player 7+5 hits 9 to make 21, and the dealer plays without a Stand: dealer 17 loses, and
        // the win returns the bet of 1 plus 1, so 19 becomes 21.
        deal("10", "7", "7", "5", "9");
        press("cmdHit");
        assertEquals("21", get("playerHandText"));
        assertRound("Win!", 21);
        press("cmdAgain");
        // Player 2+3 takes hits of 2, 3 and 2 for five cards totalling 12; the dealer's 17 wins,
        // and chips stay at 20 after the new bet of 1.
        deal("10", "2", "7", "3", "2", "3", "2");
        press("cmdHit");
        press("cmdHit");
        press("cmdHit");
        assertEquals(5, num("playerHandLen"));
        assertRound("You Lose!", 20);
    }

    @Test
    public void standPlaysTheDealerAgainstThePlayer() throws Exception
    {
        start();
        // Stand and Hit pressed while the cards are still being dealt do nothing.
        stack("10", "10", "2", "8", "5");
        // Calls commandAction without waiting, so the Stand that follows arrives while the deal
        // animator is still running.
        game.commandAction((Command) get("cmdDeal"), screen());
        game.commandAction((Command) get("cmdStand"), screen());
        press("cmdHit");
        assertEquals(2, num("playerHandLen"));
        assertEquals(2, num("gameState"));
        // The dealer draws while under 17 and behind.
        press("cmdStand");
        assertEquals(3, num("dealerHandLen"));
        assertEquals("17", get("dealerHandText"));
        assertEquals("18", get("playerHandText"));
        assertRound("Win!", 21);
        press("cmdAgain");
        deal("10", "10", "8", "8");
        press("cmdStand");
        assertRound("Push!", 21);
        press("cmdAgain");
        // Ahead of the player, the dealer stops under 17.
        deal("10", "10", "6", "5", "K");
        press("cmdStand");
        assertEquals(2, num("dealerHandLen"));
        assertRound("You Lose!", 20);
    }

    @Test
    public void dealerBustsOrStopsAtFiveCards() throws Exception
    {
        start();
        deal("10", "10", "6", "8", "K");
        press("cmdStand");
        assertRound("Dealer Bust!", 21);
        press("cmdAgain");
        // Dealer 2+3 draws 2, 2 and 3 for five cards at 12 and must stop, losing to 18, so 21
        // chips after the bet become 22.
        deal("2", "10", "3", "8", "2", "2", "3");
        press("cmdStand");
        assertEquals(5, num("dealerHandLen"));
        assertRound("Win!", 22);
    }

    @Test
    public void dealerTwoCardTwentyOneBeatsThePlayer() throws Exception
    {
        start();
        // Dealer K+A is 21, but the up card K offers no insurance, and the hand stays in play
        // until Stand reveals it.
        deal("K", "10", "A", "9");
        assertEquals(2, num("gameState"));
        press("cmdStand");
        assertRound("Blackjack!", 19);
        assertEquals(5, num("gameState"));
    }

    @Test
    public void insuranceOnADealerAceReturnsTheBetLessHalf() throws Exception
    {
        start();
        // Bet 5, chips 15. Insurance is half the bet rounded down, 2, and the final 18 is 15 plus
        // 3, the bet of 5 less the insurance of 2.
        key(Canvas.UP, 4);
        deal("A", "10", "K", "8");
        assertEquals(1, num("gameState"));
        assertEquals("Insurance?", get("resultText"));
        assertEquals("No,Yes", commands());
        press("cmdYes");
        assertEquals(2, num("insuranceBet"));
        assertEquals("Hit,Stand", commands());
        press("cmdStand");
        assertRound("Blackjack!", 15 + 3);
    }

    @Test
    public void declinedInsuranceReturnsNothing() throws Exception
    {
        start();
        key(Canvas.UP, 4);
        deal("A", "10", "K", "8");
        press("cmdNo");
        assertEquals(0, num("insuranceBet"));
        assertEquals("Hit,Stand", commands());
        press("cmdStand");
        assertRound("Blackjack!", 15);
    }

    @Test
    public void againClearsTheTableAndTakesTheNextBet() throws Exception
    {
        start();
        deal("10", "10", "7", "8");
        press("cmdStand");
        press("cmdAgain");
        assertEquals(0, num("playerHandLen"));
        assertBetting(20);
    }

    @Test
    public void runningOutOfChipsEndsOnBustedAndAgainStartsANewSession() throws Exception
    {
        start();
        // Up stops after 19 presses, when no chip is left, so the whole stake of 20 is bet and
        // lost to the dealer's 19, ending the session in state 7.
        key(Canvas.UP, 20);
        deal("10", "10", "9", "7");
        press("cmdStand");
        assertEquals(7, num("gameState"));
        assertEquals(0, num("chips"));
        assertEquals("Again,Quit", commands());
        press("cmdAgain");
        assertBetting(19);
    }

    @Test
    public void quitGoesBackToTheMenuAndStartBeginsANewSession() throws Exception
    {
        start();
        // The bet of 4 is lost on Quit: the new session again holds 19 chips and a bet of 1.
        key(Canvas.UP, 3);
        press("cmdQuit");
        waitForScreen(Blackjack.SplashCanvas.class);
        assertEquals("Exit,Start", commands());
        press("cmdStart");
        waitForScreen(Blackjack.GameCanvas.class);
        assertBetting(19);
    }

    @Test
    public void exitEndsTheMidlet() throws Exception
    {
        press("cmdQuit");
        press("cmdExit");
        // Exit ends the MIDlet, so the host no longer reports it as current.
        assertNotSame(game, MIDletBridge.getCurrentMIDlet());
        // Relaunches so that tests run after this one still find a running MIDlet.
        launch();
    }
}
