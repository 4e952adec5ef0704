/*
 * Runs a full-screen canvas game on the Nokia UI platform in which the player marks a connected
 * group of same-coloured blocks on a 10 by 9 grid and clears it. It also draws the logo, title,
 * menus, help, settings, photo viewer and stage-end screens around the game. A thread started by
 * the constructor repaints at a fixed pace, and paint both draws and advances state for the
 * current screen, while keyPressed changes screen, cursor and selection; the int field screen
 * picks the branch in both. The board lives in map, whose cell codes encode colour, selection and
 * a two-frame removal, and paint applies falling and left-shifting of emptied columns as it draws.
 * Stage progress and item counts persist in two record stores through saveRecord and loadRecord,
 * and load_img and del_img load and release images per screen.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Extending FullCanvas gives the whole display to paint and delivers the soft keys to keyPressed
 * as -6 (left) and -7 (right), with -1 to -4 as the arrows; as the Runnable, its run loop paces
 * all animation.
 */
class GameScreen extends FullCanvas implements Runnable {

    /**
     * Owner object, called from both menus to quit through destroyApp and notifyDestroyed.
     */
    Default app;

    Runtime runtime = Runtime.getRuntime();

    private Sound sound = null; // 소리객체

    private Random rnd = new Random(); // 난수 발생기

    /**
     * Graphics captured in paint only while the logo screen (1) is drawn; draw_img draws through
     * it, so draw_img depends on that screen having painted at least once.
     */
    private Graphics screenG;

    private Graphics buf_g;
    private Image imgBuf;

    /**
     * Frame delay in milliseconds that run sleeps before each repaint on every screen except the
     * logo and title.
     */
    private int game_speed = 45;
    /**
     * While false, run only sleeps, so screens that change only on key presses depend on
     * keyPressed calling repaint.
     */
    private boolean game_on = true; // 전체 게임 진행 요소, true:게임 실행,
                                    // false:게임 중단.

    private int screen = 1; // 현재 화면(모드). 1:로고화면, 123:타이틀화면, 2:메뉴화면,
                            // 10:게임화면, 20:아이템 선택모드, 100:게임 중 메뉴,
                            // 200:스테이지 클리어, 300:게임 오버, 555:사진 보기,
                            // -2:도움말화면, -3:셋팅화면, 1000~1001:로딩
    private int ani_step; // 애니메이션 변수.
    private int b_step; // 도움말보기 모드의 선택된모드/스탭.

    private int m_mode; // 현재 커서의 위치를 나타내는 변수이자, 선택된 모드를 나타냄.

    private int p_mode = 0; // 0, 사용자 음향 선택 모드. 1, 사용자 진동 선택 모드. 2, 게임 화면.
                            // 100, 게임 중 메뉴에서 진입.

    private int vol = 1; // 사용자가 선택한 음향 설정(1:음향, -1:무음).
    /**
     * Vibration setting, 1 on and -1 off; call_vib vibrates only when it is 1.
     */
    private int vib = 1;
    private int state; // 0:시작 애니메이션, 1:게임 진행.

    /**
     * Buffer that get_bytes allocates and fills.
     */
    private byte[] t_byte;
    private int max_pic; // 볼 수 있는 사진 개수.
    /**
     * Current stage, 1 to 12 during play; the value 13 is reached only after stage 12 is cleared.
     */
    private int stage;
    private int saved_stage; // 사용자 레벨 관련 변수.
    /**
     * Blocks left on the board: make_stage sets it to 90 and paint lowers it by one each time a
     * cell goes from code 12 to 13; below 1 the stage is cleared.
     */
    private int r_num;
    /**
     * Number of colours make_stage deals, 3 to 6 by stage, which keeps colour codes within 0 to 5.
     */
    private int block_num;

    /**
     * Cell pitch in pixels: 10 columns at pitch 12 from start_x 4 cover x 4 to 123, and 9 rows
     * from start_y 1 cover y 1 to 108.
     */
    private int block_size = 12; // 사용자 블록 정보 관련변수.
    /**
     * -10 only before the first menu; 0 makes init_game load the block sprites; 1 after a timeout
     * or give-up, which shows "restart" and allows a retry from game over; 2 while moving on to
     * the next stage.
     */
    private int game_mode = -10;
    /**
     * Frames left before time runs out; paint takes one per frame and each clear adds some back.
     */
    private int timer;
    /**
     * Full time for the stage, 2500 - 10 * stage frames, used as the cap and as the time bar
     * scale.
     */
    private int m_time;

    /**
     * Frames of time added per cleared block.
     */
    private int i_time;
    /**
     * Board indexed map[row][column]: -1 empty, 0 to 5 a colour, 6 to 11 a marked block (colour +
     * 6), 12 cleared by the last key press, 13 to be emptied on the next frame; imgB uses the same
     * codes as indexes.
     */
    private int[][] map;

    private int clear_state; // 전체 스테이지를 클리어한 경우 1, 그 외 0.

    private int t_x, t_y, tar_idx, tar_kind;// 타겟 위 위치와 tar_idx는 첫번째 지정인지 두번째 지정인지,
                                            // tar_kind는 지정 색깔을 나타냄.
    private int start_x = 4, start_y; // 전체 블록의 시작 위치 변수

    private int s_width, s_height; // 가로, 세로 블록 갯수 변수.
    private int d_width, d_height; // 가로 세로 높이 정보.
    private int c_num; // 선택된 블록 개수.
    /**
     * Column that the left shift of emptied columns fills next, or -1 when no shift is in
     * progress.
     */
    private int g_state;
    /**
     * Count of empty-bottom columns starting at g_state, found by check_bottom; the column that
     * far to the right is moved into g_state.
     */
    private int zero_bottom;
    private int[] line_h; // 라인별 높이 정보
    /**
     * Overlay and transition code: 2 ends play on the next game frame, 10 to 14 animates the
     * cleared count, 100 to 104 animates the gained item, 1000 tells the loading screen to build
     * the stage.
     */
    private int msg;
    /**
     * item_mode is 0 with no item armed, otherwise the picker slot + 1; item_x and item_y are the
     * extra columns and rows the item covers right of and below the cursor cell.
     */
    private int item_mode, item_x, item_y;

    /**
     * Counts per picker slot, each kept between 0 and 9 so saveRecord can pack all three as
     * decimal digits.
     */
    private int[] item_num = new int[3];
    /**
     * Slot of the item shown in the gain animation.
     */
    private int get_item;
    // 이미지
    private Image imgLL, imgMM, imgMM1, imgMM2;

    /**
     * imgNum holds the small digits used by draw_int and imgLNum the large ones used by
     * draw_large_int, one image per digit 0 to 9.
     */
    private Image imgNum[] = new Image[10], imgLNum[] = new Image[10], imgCh,
            imgPT;
    /**
     * imgB holds one image per cell code 0 to 14, where 14 covers empty cells on the game over
     * screen; imgTar holds the cursor frame for tar_kind 0 to 3.
     */
    private Image[] imgB, imgTar;

    private Image imgInven, imgWord[], imgItem[];

    private Image imgPlus, imgUI, imgOK, imgIndex, imgText, imgOn, imgOff,
            imgOp, imgPlay, imgWel, imgLogoT, imgAw;

    // 음향관련 리소스
    private final static byte[] WIN = { 2, 74, 58, 64, 4, 0, 107, 30, 94, 4, 32, 94, 4,
            32, 98, 4, 32, 94, 6, -96, 66, 6, -96, 106, 4, 32, 98, 4, 32, 94,
            4, 32, 114, 4, 32, 114, 4, 32, -94, 80, 33, 4, -100, -126, -119,
            -64, -124, 9, -64, -100, 8, 64, -108, 8, 65, 39, 32, 65, -124, 32,
            -94, 80, 33, 2, 80, 33, 2, 80, 33, 4, -110, -127, 56, 21, -127, 40,
            24, -127, 88, 23, 64, 0 };
    private final static byte[] LOSE = { 2, 74, 58, 64, 4, 0, 41, 28, 105, -123, 96, 86,
            5, -104, 77, -123, 88, 69, -124, -40, -125, -116, 53, 3, -112, 53,
            3, -112, 53, 3, -112, 53, 3, -112, 52, 64, 0 };
    private final static byte[] DEM = { 2, 74, 58, 64, 4, 0, 11, 30, -126, -16, 47, 66,
            -16, 0 };
    private final static byte[] MANA = { 2, 74, 58, 64, 4, 0, 11, 34, -126, -48, 33, 2, -48,
            0 };
    private final static byte[] CH_WP = { 2, 74, 58, 64, 4, 0, 9, 30, -125, 76, 38, -64,
            0 };

    private static final int BLOCK_NUM = 15; // 게임에서 필요한 이미지 모음 개수.

    /**
     * Shared handle for saveRecord and loadRecord, each of which opens, uses and closes a store
     * within one call.
     */
    RecordStore recordStore = null;

    /*
     * 초기 작업.
     */

    public GameScreen(Default app) {
        // The thread starts before any image below is loaded, so early repaints can run while this
        // constructor is still loading.
        this.app = app;
        (new Thread(this)).start();

        // One catch covers the whole list, so a failed load leaves that image and all later ones
        // in the list null.
        try {
            for (int i = 0; i < 10; i++) {
                imgNum[i] = Image.createImage("/" + i + ".png");
                imgLNum[i] = Image.createImage("/L" + i + ".png");
            }
            imgMM = Image.createImage("/mm.png");
            imgCh = Image.createImage("/check.png");
            imgOK = Image.createImage("/ez.png");

            imgUI = Image.createImage("/ui.png");
            imgMM1 = Image.createImage("/mm1.png");
            imgMM2 = Image.createImage("/mm2.png");

            imgOn = Image.createImage("/on.png");
            imgOff = Image.createImage("/off.png");
            imgOp = Image.createImage("/b_option.png");
            imgPlay = Image.createImage("/b_play.png");

            imgWel = Image.createImage("/wel.png");
            imgLogoT = Image.createImage("/logoT.png");
            // Photo p-2 serves as the backdrop of the logo, title and menu screens.
            imgLL = Image.createImage("/photo/p-2.png");
            imgPT = Image.createImage("/ps.png");
            imgAw = Image.createImage("/aw.png");
        } catch (Exception e) {
        }
        // The single Sound object is created here and reused by every MPlay call.
        init_sound();
    }

    /**
     * Writes one int into the record store named by idx: store 0 holds stage, store 1 holds the
     * three item counts packed as digits, so counts 3, 1, 1 become 311; any other idx writes 0.
     * The store is created if absent, the first write adds a record and later writes overwrite it.
     * Every exception is caught and ignored.
     */
    public void saveRecord(int idx) {

        try {
            recordStore = RecordStore.openRecordStore(Integer.toString(idx),
                    true);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            int temp = 0;
            if (idx == 0)
                temp = stage;
            else if (idx == 1)
                temp = item_num[0] * 100 + item_num[1] * 10 + item_num[2];

            dos.writeInt(temp);
            byte[] b = baos.toByteArray();
            try {
                if (recordStore.getNumRecords() == 0)// 레코드스토어에 값이 없을시
                {
                    recordStore.addRecord(b, 0, b.length);
                } else {
                    // Record ids start at 1, so the one record that addRecord created is id 1.
                    recordStore.setRecord(1, b, 0, b.length);
                }
            } catch (Exception e) {
            }
        } catch (Exception e) {

        } finally {
            try {
                recordStore.closeRecordStore();
            } catch (Exception e) {
            }
        }
        System.gc();
    }

    /**
     * Reads the value saveRecord stored under idx into saved_stage or item_num. An empty store
     * yields the new-game defaults, saved_stage 1 or item counts 3, 1, 1, and since create is true
     * the store exists afterwards. Exceptions are caught and leave the fields unchanged.
     */
    public void loadRecord(int idx) {
        try {

            recordStore = RecordStore.openRecordStore(Integer.toString(idx),
                    true);
            if (recordStore.getNumRecords() == 0) {
                if (idx == 0)
                    saved_stage = 1;
                else if (idx == 1) {
                    item_num[0] = 3;
                    item_num[1] = 1;
                    item_num[2] = 1;
                }
            } else {
                try {
                    ByteArrayInputStream bais = new ByteArrayInputStream(
                            recordStore.getRecord(1));
                    DataInputStream dis = new DataInputStream(bais);
                    int temp = dis.readInt();
                    if (idx == 0) {
                        saved_stage = temp;
                    } else if (idx == 1) {
                        // Unpacks the digits written by saveRecord: 311 becomes 3, 1, 1.
                        item_num[0] = temp / 100;
                        item_num[1] = (temp % 100) / 10;
                        item_num[2] = temp % 10;
                    }
                } catch (Exception e) {

                }
            }

        } catch (Exception e) {

        } finally {
            try {
                recordStore.closeRecordStore();
            } catch (Exception e) {

            }
        }
        System.gc();
    }

    /**
     * Loads the images a screen needs, keyed by the numbers del_img uses: 10 game sprites, 12 the
     * composed stage background, 2 the menu photo, 100 the in-game menu text, 555 the photo
     * viewer, 200 the stage-clear words, 1003 the settings text. Other types load nothing, and a
     * failure stops loading the rest of that type.
     */
    public void load_img(int type) {
        try {
            if (type == 10) {
                imgInven = Image.createImage("/inven.png");
                imgPlus = Image.createImage("/plus.png");
                imgB = new Image[BLOCK_NUM];
                imgTar = new Image[4];
                imgItem = new Image[3];

                // One loop fills all three arrays; only the first 4 passes also load a cursor
                // frame and only the first 3 an item image.
                for (int i = 0; i < BLOCK_NUM; i++) {
                    if (i < 4)
                        imgTar[i] = Image.createImage("/tar" + i + ".png");
                    if (i < 3)
                        imgItem[i] = Image.createImage("/item" + i + ".png");

                    imgB[i] = Image.createImage("/b" + i + ".png");
                }
            } else if (type == 12) {
                // Builds the play background offscreen once per stage, so each game frame blits a
                // single 128 by 128 image.
                imgLL = Image.createImage(128, 128);
                Graphics memG = imgLL.getGraphics();
                // Three stages share each photo: stages 1 to 3 use p-0, 4 to 6 p-1, 7 to 9 p-2 and
                // 10 to 12 p-3.
                memG.drawImage(Image.createImage("/photo/p-"
                        + ((stage - 1) / 3) + ".png"), 0, 0, Graphics.TOP | Graphics.LEFT);

                Image cp = null;
                try {
                    // The first stage of each group gets the big overlay, the second the small
                    // one, and the third (stage % 3 == 0) leaves cp null and shows the bare photo.
                    if (stage % 3 == 1)
                        cp = Image.createImage("/big.png");
                    else if (stage % 3 == 2)
                        cp = Image.createImage("/small.png");
                } catch (Exception e) {
                }

                if (stage % 3 != 0) {
                    // Tiles the overlay on a 20 pixel grid, 7 by 6 tiles, covering 140 by 120
                    // pixels from the top left.
                    for (int i = 0; i < 7; i++)
                        for (int j = 0; j < 6; j++)
                            memG.drawImage(cp, i * 20, j * 20, Graphics.TOP | Graphics.LEFT);
                }

                // Blanks the strip below the board before the status bar and soft key labels are
                // drawn into the background.
                memG.setColor(0x000000);
                memG.fillRect(0, 120, 128, 10);

                cp = null;
                memG.drawImage(imgUI, 0, 110, Graphics.TOP | Graphics.LEFT);
                memG.drawImage(Image.createImage("/b_item.png"), 125, 121,
                        Graphics.RIGHT | Graphics.TOP);
                memG.drawImage(imgOp, 3, 121, Graphics.TOP | Graphics.LEFT);

                // Shows the stage as group and step: stage 5 draws 2 and 2, stage 12 draws 4 and
                // 3.
                draw_int(memG, (stage - 1) / 3 + 1, 43, 113);
                draw_int(memG, (stage - 1) % 3 + 1, 53, 113);

                System.gc();

            } else if (type == 2) {
                // At startup game_mode is still -10 and the constructor has already loaded p-2, so
                // it is reloaded only on later returns, after del_img(2) or del_img(12) dropped
                // it.
                if (game_mode != -10)
                    imgLL = Image.createImage("/photo/p-2.png");
                // Setting 0 makes the next init_game load the block sprites.
                game_mode = 0;
            } else if (type == 100)
                imgText = Image.createImage("/mm100.png");
            else if (type == 555) {
                imgIndex = Image.createImage("/index.png");
                imgPT = Image.createImage("/b_menu.png");
            } else if (type == 200) {
                imgWord = new Image[3];
                for (int i = 0; i < 3; i++) {
                    imgWord[i] = Image.createImage("/over" + i + ".png");
                }
            } else if (type == 1003) {
                imgText = Image.createImage("/text3.png");
            }

        } catch (Exception e) {
        }
        System.gc();
    }

    /**
     * Drops the references to images loaded for a screen so the following gc can reclaim them;
     * types match load_img, type 1 frees the logo-screen images, and other types free nothing.
     */
    public void del_img(int type) {
        if (type == 10) {
            imgB = null;
            imgTar = null;
            imgItem = null;
            imgInven = null;
            imgPlus = null;
        } else if (type == 12) {
            imgLL = null;
        } else if (type == 2) {
            imgLL = null;
        } else if (type == 100) {
            imgText = null;
        } else if (type == 555) {
            imgIndex = null;
            imgPT = null;
        } else if (type == 200) {
            imgWord = null;
        } else if (type == 1) {
            imgAw = null;
            imgLogoT = null;
            imgPT = null;
        } else if (type == 1003) {
            imgText = null;
        }
        System.gc();
    }

    /**
     * Builds a fresh board for the current stage and enters the play screen in state 1 with p_mode
     * 0, which makes the first game frame switch to the go animation. Called by the loading
     * screen, the stage-clear wipe and a retry from game over; block sprites are loaded only when
     * game_mode is 0.
     */
    public void init_game() {
        load_img(12);
        if (game_mode == 0)
            load_img(10);
        s_width = 10;
        s_height = 9;
        // Stage 1 gets 3 colours, stages 2 and 3 get 4, stages 4 to 8 get 5, stage 9 on gets 6.
        if (stage < 2)
            block_num = 3;
        else if (stage < 4)
            block_num = 4;
        else if (stage < 9)
            block_num = 5;
        else
            block_num = 6;
        // The draw loop walks d_width by d_height cells, here equal to the board size.
        d_width = 10;
        d_height = 9;
        // Both start full: stage 1 gives 2490 frames and stage 12 gives 2380.
        timer = m_time = 2500 - stage * 10;
        i_time = 11;
        item_mode = 0;
        start_y = 1;
        line_h = new int[s_width];
        for (int i = 0; i < s_width; i++) {
            line_h[i] = 5;
        }
        make_stage();
        // Cursor at the top left cell, nothing marked, plain cursor frame.
        t_x = t_y = tar_idx = tar_kind = 0;
        state = 1;
        p_mode = ani_step = 0;
        screen = 10;
        // No column shift pending.
        g_state = -1;
        msg = item_y = item_x = 0;
    }

    /**
     * Allocates a new board, deals each cell a random colour below block_num and resets the
     * remaining count to all 90 cells.
     */
    public void make_stage() {

        map = new int[s_height][s_width];

        r_num = s_height * s_width;

        for (int i = 0; i < s_height; i++) {
            for (int j = 0; j < s_width; j++) {
                map[i][j] = get_rnd(block_num);
            }
        }
    }

    /**
     * Allocates t_byte at size bytes, fills it with one read of the named resource and returns it;
     * exceptions are ignored and the buffer is returned as it stands.
     */
    public byte[] get_bytes(String url, int size) {
        t_byte = null;
        t_byte = new byte[size];
        try {
            getClass().getResourceAsStream("/" + url).read(t_byte);
        } catch (Exception e) {
        }
        return t_byte;
    }

    /**
     * Loads a PNG by name and draws it at once through screenG with anchor m; the image is not
     * kept, so each call loads it again, and a failed load skips the draw.
     */
    public void draw_img(String url, int x, int y, int m) {
        try {
            screenG.drawImage(Image.createImage("/" + url + ".png"), x, y, m);
        } catch (Exception e) {
        }
    }

    /**
     * Draws r with the small digits, most significant digit first at 4 pixels per digit, starting
     * 2 pixels left of x when r has two or three digits; r must be 0 to 999. For r = 42, k is {2,
     * 4}, so 4 is drawn at x - 2 and 2 at x + 2.
     */
    public void draw_int(Graphics g, int r, int x, int y) {
        int temp;

        // temp is the digit count of r.
        if ((r / 100) > 0)
            temp = 3;
        else if ((r / 10) > 0)
            temp = 2;
        else
            temp = 1;

        int k[] = new int[temp];

        if (temp == 3) {
            k[2] = (r / 100);
            k[1] = (r / 10) % 10;
            k[0] = r % 10;
        } else if (temp == 2) {
            k[1] = (r / 10);
            k[0] = r % 10;
        } else if (temp == 1) {
            k[0] = r;
        }
        for (int i = temp; i > 0; i--) {
            if (r < 10)
                g.drawImage(imgNum[k[i - 1]], (temp - i) * 4 + x, y, Graphics.TOP | Graphics.LEFT);
            else
                g.drawImage(imgNum[k[i - 1]], (temp - i) * 4 + x - 2, y,
                        Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Same layout as draw_int for 0 to 99 using the large digits 10 pixels apart; used for the
     * cleared-block count.
     */
    public void draw_large_int(Graphics g, int r, int x, int y) {
        int temp;

        if ((r / 10) > 0)
            temp = 2;
        else
            temp = 1;

        int k[] = new int[temp];

        if (temp == 2) {
            k[1] = (r / 10);
            k[0] = r % 10;
        } else if (temp == 1) {
            k[0] = r;
        }
        for (int i = temp; i > 0; i--) {
            if (r < 10)
                g.drawImage(imgLNum[k[i - 1]], (temp - i) * 10 + x, y,
                        Graphics.TOP | Graphics.LEFT);
            else
                g.drawImage(imgLNum[k[i - 1]], (temp - i) * 10 + x - 2, y,
                        Graphics.TOP | Graphics.LEFT);
        }
    }

    /*
     * 페인트 함수. screen 값에 따라 해당 화면을 그린다.
     */
    public void paint(Graphics g) {

        // Play screen: state 1 runs one game frame per call, so removal, falling, column shift and
        // the timer advance only as fast as run repaints.
        if (screen == 10) { // 게임 화면.

            // A runtime error inside the frame is caught and ends the frame early.
            try {
                if (state == 1) {
                    // The backdrop already contains the status bar, so only the board, cursor and
                    // time bar are drawn over it.
                    g.drawImage(imgLL, 0, 0, Graphics.TOP | Graphics.LEFT);
                    int t_XY = 0;
                    // Columns are scanned right to left and each from top to bottom, so when
                    // several columns empty in one frame g_state ends up holding the leftmost.
                    for (int j = d_width - 1; j > -1; j--) {
                        for (int k = 0; k < d_height; k++) {
                            t_XY = map[k][j];
                            if (t_XY != -1)
                                g.drawImage(imgB[t_XY], j * block_size
                                        + start_x, k * block_size + start_y,
                                        Graphics.TOP | Graphics.LEFT);
                            // Removal takes two frames: a cell set to 12 by the confirm key is
                            // drawn once with its removal image, counted off r_num and turned into
                            // 13; on the next frame 13 becomes empty.
                            if (t_XY == 12) {
                                map[k][j] = 13;
                                r_num--;
                            } else if (t_XY == 13) {
                                map[k][j] = -1;
                                // A single bottom-up pass: at each empty cell the cell above drops
                                // in and its place becomes empty, so everything above the lowest
                                // gap in this column falls one row; one pass runs per emptied
                                // cell.
                                for (int l = s_height - 1; l > 0; l--) {
                                    if (map[l][j] == -1) {
                                        map[l][j] = map[l - 1][j];
                                        map[l - 1][j] = -1;
                                    }
                                }
                                // An empty bottom cell marks this column as the start of a left
                                // shift.
                                if (map[s_height - 1][j] == -1) {
                                    g_state = j;
                                    line_h[j] = 0;
                                }
                            } // end if
                        } // end for K
                    } // end for j
                    // zero_bottom starts at 1 for the emptied column and check_bottom adds one for
                    // each following empty-bottom column; with columns 3 and 4 empty it reaches 2,
                    // so column 5 moves into column 3.
                    if (g_state > -1) {
                        zero_bottom = 1;
                        if (g_state != s_width - 1) {
                            check_bottom(g_state + 1);
                            // With no blocks left: plays the win tone, advances stage and saves
                            // progress before switching to the stage-clear screen.
                            if (r_num < 1) {
                                MPlay(4);
                                stage++;
                                // saved_stage is read again so the save below runs only when this
                                // play passes the stored stage.
                                loadRecord(0);
                                if (stage < 13) {
                                    if (stage > saved_stage) {
                                        saveRecord(0);
                                        saveRecord(1);
                                    }
                                    clear_state = 0;
                                } else {
                                    // After stage 12 the value 13 is saved, which the menu's
                                    // continue row treats as all cleared.
                                    saveRecord(0);
                                    clear_state = 1;
                                }
                                // The clear screen draws imgLL, which still holds this stage's
                                // background.
                                load_img(200);
                                screen = 200;
                                ani_step = 0;
                                return;
                            }
                        }

                        // Moves column k into g_state cell by cell and empties column k; the clamp
                        // makes a shift at the right edge copy the last column onto itself and
                        // then clear it.
                        for (int j = s_height - 1, k = g_state + zero_bottom; j > -1; j--) {
                            if (k > s_width - 1)
                                k = s_width - 1;
                            map[j][g_state] = map[j][k];
                            map[j][k] = -1;
                        }
                        // Each frame shifts only one column left. The slide ends when g_state
                        // reaches the last column, or passes it when the last column emptied.
                        g_state++;
                        if (g_state >= s_width - 1)
                            g_state = -1;
                    }

                    // The frame sits 1 pixel up and left so it surrounds the 12 pixel cell;
                    // tar_kind picks the plain cursor or an item's shape.
                    g.drawImage(imgTar[tar_kind], t_x * block_size - 1
                            + start_x, t_y * block_size + start_y - 1,
                            Graphics.TOP | Graphics.LEFT);
                    // The bar shrinks linearly from 59 pixels: timer 1245 of m_time 2490 gives
                    // 1245 * 59 / 2490 = 29 pixels.
                    timer--;
                    g.setColor(0x7bc673);
                    g.fillRect(63, 115, timer * 59 / m_time, 1);
                    g.setColor(0x007331);
                    g.fillRect(63, 116, timer * 59 / m_time, 1);
                    // Running out sets msg 2, which the check below turns into game over in this
                    // same frame, with game_mode 1 so the game over screen allows a retry.
                    if (timer < 0) {
                        msg = 2;
                        ani_step = 0;
                        game_mode = 1;
                    }
                    // p_mode tells how play was entered: 0 from init_game starts the go animation,
                    // 100 from the in-game menu resumes at once; either way it becomes 2 so this
                    // runs only once.
                    if (p_mode != 2) {
                        if (p_mode == 0)
                            state = 0;

                        p_mode = 2;
                        System.gc();
                    }

                    // Overlays stop once the board is empty.
                    if (msg > 0 && r_num != 0) {
                        // The item icon rises from y 80 to 76 over msg 100 to 104, then msg
                        // returns to 0.
                        if (msg > 99) {
                            g.drawImage(imgItem[get_item], 64, 180 - msg,
                                    Graphics.TOP | Graphics.LEFT);
                            g.drawImage(imgPlus, 48, 182 - msg, Graphics.TOP | Graphics.LEFT);
                            msg++;

                            if (msg == 105)
                                msg = 0;
                            return;
                        } else if (msg > 9) {
                            draw_large_int(g, c_num, 64, 90 - msg);
                            msg++;
                            if (msg == 15)
                                msg = 0;
                            return;
                        } else {
                            // msg 2 comes from a timeout or the in-game menu's give-up row and
                            // ends play here with vibration, the lose tone and the game over
                            // screen.
                            if (msg == 2) {
                                call_vib();
                                MPlay(5);
                                screen = 300;
                                return;
                            }
                        }
                    }
                } else if (state == 0) {
                    // state 0 is the go animation: ani_step counts frames, an image is drawn only
                    // at steps 3 and 7 (or at 3 for a restart) and the board is not redrawn; at
                    // step 11 play resumes with game_mode back to 0.
                    ani_step++;

                    if (game_mode != 1) {
                        if (ani_step == 3)
                            draw_img("go", 54, 40, Graphics.TOP | Graphics.HCENTER);

                        if (ani_step == 7)
                            draw_img("go", 74, 57, Graphics.TOP | Graphics.HCENTER);
                    } else if (ani_step == 3) {
                        draw_img("restart", 64, 43, Graphics.TOP | Graphics.HCENTER);
                    }

                    if (ani_step == 11) {
                        game_mode = 0;
                        System.gc();
                        state = 1;
                    }
                }
            } catch (Exception e) {
            }
        } else if (screen == 2) {
            g.drawImage(imgLL, 0, 8, Graphics.TOP | Graphics.LEFT);
            g.setColor(0x000000);
            g.fillRect(0, 0, 128, 8);
            g.fillRect(0, 120, 128, 11);
            g.drawImage(imgOK, 125, 121, Graphics.RIGHT | Graphics.TOP);
            g.setColor(0xCFCFCF);
            // clear_state 0 shows six bars from y 13, 18 pixels apart, with row m_mode yellow;
            // clear_state 1 shows the short two-row menu from y 85.
            if (clear_state == 0) {
                for (int i = 0; i < 6; i++)
                    g.fillRect(51, i * 18 + 13, 68, 12);
                g.setColor(0xffff00);
                g.fillRect(51, m_mode * 18 + 13, 68, 12);
                g.drawImage(imgMM, 46, 10, Graphics.LEFT | Graphics.TOP);
            } else {
                for (int i = 0; i < 2; i++)
                    g.fillRect(51, i * 18 + 85, 68, 12);
                g.setColor(0xffff00);
                g.fillRect(51, m_mode * 18 + 85, 68, 12);
                g.drawImage(imgMM2, 46, 82, Graphics.LEFT | Graphics.TOP);
                g.drawImage(imgOp, 3, 121, Graphics.TOP | Graphics.LEFT);
            }
        } else if (screen == 100) {
            // The sound row shows on or off, and the check mark moves 10 pixels per row, row 1 at
            // y 42.
            g.drawImage(imgMM1, 58, 38, Graphics.TOP | Graphics.HCENTER);
            g.drawImage(imgText, 59, 43, Graphics.TOP | Graphics.HCENTER);
            if (vol > 0)
                g.drawImage(imgOn, 62, 74, Graphics.TOP | Graphics.LEFT);
            else
                g.drawImage(imgOff, 81, 74, Graphics.TOP | Graphics.LEFT);

            g.setColor(0x000000);
            g.fillRect(0, 120, 128, 11);
            g.drawImage(imgOK, 125, 121, Graphics.RIGHT | Graphics.TOP);
            g.drawImage(imgCh, 6, m_mode * 10 + 32, Graphics.TOP | Graphics.LEFT);
        } else if (screen == 20) { // 아이템 선택 화면.
            // Three 16 pixel slots 17 pixels apart from x 39, the chosen one yellow, each labelled
            // with its count.
            g.setColor(0x000000);
            g.fillRect(39, 57, 50, 16);
            g.setColor(0xffff00);
            g.fillRect(39 + m_mode * 17, 57, 16, 16);
            g.drawImage(imgInven, 64, 70, Graphics.VCENTER | Graphics.HCENTER);
            draw_int(g, item_num[0], 46, 78);
            draw_int(g, item_num[1], 63, 78);
            draw_int(g, item_num[2], 80, 78);
        } else if (screen == 555) {
            // Each paint loads photo p-(m_mode - 1) again; after hideNotify sets hideState, one
            // paint skips the photo and resets the flag.
            if (hideState == 0) {
                try {
                    Image sp = Image.createImage("/photo/p-" + (m_mode - 1)
                            + ".png");
                    if (sp != null)
                        g.drawImage(sp, 0, 0, Graphics.TOP | Graphics.LEFT);
                    sp = null;
                    System.gc();
                } catch (Exception e) {
                }
            } else {
                hideState = 0;
            }
            g.setColor(0x000000);
            g.fillRect(0, 117, 128, 13);
            g.drawImage(imgUI, 0, 110, Graphics.TOP | Graphics.LEFT);
            g.drawImage(imgIndex, 7, 112, Graphics.TOP | Graphics.LEFT);
            draw_int(g, m_mode, 43, 113);
            draw_int(g, max_pic, 53, 113);
            draw_img("a_left", 3, 95, Graphics.TOP | Graphics.LEFT);
            draw_img("a_right", 125, 95, Graphics.RIGHT | Graphics.TOP);
            g.drawImage(imgPT, 3, 121, Graphics.TOP | Graphics.LEFT);
        } else if (screen == 200) {
            // One step per paint: steps 0 to 9 slide the words 12 pixels per step, imgWord[1] from
            // x -39 to 69 and imgWord[0] from 118 to 10, which are their fixed positions for steps
            // 10 to 14.
            if (ani_step < 16) {
                g.drawImage(imgLL, 0, 0, Graphics.TOP | Graphics.LEFT);
                if (ani_step < 10) {
                    if (clear_state == 1)
                        g.drawImage(imgWord[2], ani_step * 12 - 70, 28,
                                Graphics.TOP | Graphics.LEFT);
                    g.drawImage(imgWord[1], ani_step * 12 - 39, 48, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(imgWord[0], 118 - ani_step * 12, 46, Graphics.TOP | Graphics.LEFT);
                } else if (ani_step < 15) {
                    if (clear_state == 1)
                        g.drawImage(imgWord[2], 38, 28, Graphics.TOP | Graphics.LEFT);

                    g.drawImage(imgWord[1], 69, 48, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(imgWord[0], 10, 46, Graphics.TOP | Graphics.LEFT);
                }
                ani_step++;
            } else if (ani_step == 16) {
                del_img(200);
                del_img(12);

                g.setColor(0x000000);
                g.fillRect(0, 120, 128, 11);
                g.drawImage(imgOK, 125, 121, Graphics.RIGHT | Graphics.TOP);
                ani_step++;
            } else if (ani_step > 17) {
                g.setColor(0x000000);
                for (int i = 0; i < 14; i++)
                    for (int j = 0; j < 14; j++)
                        g.fillRect(i * 10, j * 10, ani_step - 18, ani_step - 18);
                ani_step++;
                if (ani_step == 30)
                    init_game();
                return;
            }
        } else if (screen == 300) { // 게임 오버 화면.
            // Steps 0 to 8 cover the empty cells of one row per step with imgB[14], then "game"
            // appears at step 11, "over" at 19 and the OK key at 20; keyPressed accepts a key only
            // after step 20.
            if (ani_step < s_height) {
                for (int i = 0; i < s_width; i++) {
                    if (map[ani_step][i] == -1)
                        g.drawImage(imgB[14], i * block_size + start_x,
                                ani_step * block_size + start_y, Graphics.TOP | Graphics.LEFT);
                }
            } else if (ani_step == s_height + 2) {
                draw_img("game", 20, 47, Graphics.TOP | Graphics.LEFT);
            } else if (ani_step == s_height + 10) {
                draw_img("over", 69, 47, Graphics.TOP | Graphics.LEFT);
            } else if (ani_step == (s_height + 11)) {
                g.setColor(0x000000);
                g.fillRect(0, 120, 128, 11);
                g.drawImage(imgOK, 125, 121, Graphics.RIGHT | Graphics.TOP);
            }
            ani_step++;
        } else if (screen == -2) { // 헬프 모드.
            // Help page b_step, from help0 to help3; page 0 is drawn 5 pixels lower.
            g.drawImage(imgMM1, 58, 38, Graphics.TOP | Graphics.HCENTER);

            int y = 46;
            if (b_step == 0)
                y = 51;
            try {
                g.drawImage(Image.createImage("/help" + b_step + ".png"), 58,
                        y, Graphics.TOP | Graphics.HCENTER);
            } catch (Exception e) {
            }

            draw_img("a_left", 3, 22, Graphics.TOP | Graphics.LEFT);
            draw_img("a_right", 96, 22, Graphics.TOP | Graphics.LEFT);
        } else if (screen == -3) {
            // On or off marks for sound at y 62 and vibration at y 83, and the check mark at row
            // p_mode, rows 20 pixels apart.
            g.drawImage(imgMM1, 58, 38, Graphics.TOP | Graphics.HCENTER);

            g.drawImage(imgText, 58, 52, Graphics.TOP | Graphics.HCENTER);

            if (vol == 1)
                g.drawImage(imgOn, 54, 62, Graphics.TOP | Graphics.LEFT);
            else
                g.drawImage(imgOff, 73, 62, Graphics.TOP | Graphics.LEFT);

            if (vib == 1)
                g.drawImage(imgOn, 54, 83, Graphics.TOP | Graphics.LEFT);
            else
                g.drawImage(imgOff, 73, 83, Graphics.TOP | Graphics.LEFT);

            g.drawImage(imgCh, 11, p_mode * 20 + 51, Graphics.TOP | Graphics.LEFT);

        } else if (screen == 1) {
            // run advances ani_step on this screen every 60 ms; the logo appears after step 7 and
            // the prompt blinks on every third step after 13.
            screenG = g;
            g.drawImage(imgLL, 0, 8, Graphics.TOP | Graphics.LEFT);
            g.setColor(0x000000);
            g.fillRect(0, 0, 128, 8);
            g.drawImage(imgAw, 64, 114, Graphics.TOP | Graphics.HCENTER);
            if (ani_step > 7) {
                if (imgLogoT != null)
                    g.drawImage(imgLogoT, 64, 49, Graphics.VCENTER | Graphics.HCENTER);
                if (ani_step > 13 && ani_step % 3 == 0)
                    g.drawImage(imgPT, 64, 97, Graphics.TOP | Graphics.HCENTER);
            }
        } else if (screen == 123) {
            g.drawImage(imgLL, 0, 8, Graphics.TOP | Graphics.LEFT);
            g.setColor(0x000000);
            g.fillRect(0, 0, 128, 8);
            g.fillRect(0, 120, 128, 11);

            // Title content and soft key labels appear once ani_step passes 10, after 11 steps of
            // at least 60 ms.
            if (ani_step > 10) {
                g.setColor(0xff0000);
                g.fillRect(0, 32, 128, 56);
                if (imgWel != null)
                    g.drawImage(imgWel, 64, 60, Graphics.VCENTER | Graphics.HCENTER);
                g.drawImage(imgPlay, 125, 121, Graphics.RIGHT | Graphics.TOP);
                g.drawImage(imgOp, 3, 121, Graphics.TOP | Graphics.LEFT);
            }
        } else if (screen == 1000) {
            // Loading spans two frames: this one draws the loading image and sets 1001, the next
            // one runs init_game, so the image is on screen while the stage is built.
            draw_img("load", 64, 54, Graphics.VCENTER | Graphics.HCENTER);
            if (msg == 1000) {
                screen = 1001;
            }
        } else if (screen == 1001) {
            init_game();
        }
    }

    /**
     * Flood fill from column k, row l for colour q: each orthogonal neighbour still equal to q is
     * marked q + 6, counted in c_num and searched from in turn, and the current cell is marked
     * when a neighbour matches. Marked cells no longer equal q, so none is counted twice. Clicking
     * the left end of three in a row gives c_num 2, and the caller's +1 makes 3. Recursion depth
     * can reach the group size, at most 90.
     */
    public void check_block(int k, int l, int q) {
        if (q != -1) {
            if (k != 0) // 왼쪽 검색.
            {
                if (q == map[l][k - 1]) {
                    map[l][k - 1] = q + 6;
                    map[l][k] = q + 6;
                    c_num++;
                    check_block(k - 1, l, q);
                }
            }
            if (k != s_width - 1) // 오른쪽 검색.
            {
                if (q == map[l][k + 1]) {
                    map[l][k + 1] = q + 6;
                    map[l][k] = q + 6;
                    c_num++;
                    check_block(k + 1, l, q);
                }
            }
            if (l != 0) // 윗쪽 검색.
            {
                if (q == map[l - 1][k]) {
                    map[l - 1][k] = q + 6;
                    map[l][k] = q + 6;
                    c_num++;
                    check_block(k, l - 1, q);
                }
            }
            if (l != s_height - 1) // 아래쪽 검색.
            {
                if (q == map[l + 1][k]) {
                    map[l + 1][k] = q + 6;
                    map[l][k] = q + 6;
                    c_num++;
                    check_block(k, l + 1, q);
                }
            }
        }
    }

    /**
     * Adds one to zero_bottom for each consecutive column from x rightward whose bottom cell is
     * empty, stopping at the first filled bottom or the right edge.
     */
    public void check_bottom(int x) {
        try {
            if (map[s_height - 1][x] == -1) {
                zero_bottom++;
                if (x < s_width - 1)
                    check_bottom(x + 1);
            }
        } catch (Exception e) {
        }
    }

    /*
     * 게임 루프. 화면 모드에 따라 주기적으로 다시 그린다.
     */
    public void run() {
        // Screens 1 and 123 advance ani_step here and repaint every 60 ms while it is not
        // negative; every other screen repaints after game_speed ms and paint advances its own
        // animation. serviceRepaints waits for each paint to finish, so frames never overlap.
        for (;;) {
            if (!game_on) {
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                }
                continue;// --> 게임이 중단 상태일 경우, 더는 처리하지 않음.
            }

            if (screen == 10) {
                try {
                    Thread.sleep(game_speed);
                } catch (Exception e) {
                }
                repaint();
                serviceRepaints();
            } else if (screen == 300) {
                try {
                    Thread.sleep(game_speed);
                } catch (Exception e) {
                }
                repaint();
                serviceRepaints();
            } else if (screen == 1 || screen == 123) {
                if (ani_step > -1) {
                    try {
                        Thread.sleep(60);
                    } catch (Exception e) {
                    }
                    ani_step++;
                    repaint();
                    serviceRepaints();
                }
            } else {
                try {
                    Thread.sleep(game_speed);
                } catch (Exception e) {
                }
                repaint();
                serviceRepaints();
            }
        }
    }

    /**
     * % keeps the sign of nextInt, so the result runs from -(i-1) to i-1; with i = 2 it is -1, 0
     * or 1.
     */
    public int get_signed_rnd(int i) {
        return rnd.nextInt() % i;
    }

    /**
     * Negating negative remainders folds the result into 0 to i-1; i must be positive.
     */
    public int get_rnd(int i) {
        int a = rnd.nextInt() % i;
        if (a < 0)
            a = -a;
        return a;
    }

    /**
     * Leaves play for the main menu: frees game images, reloads the menu photo, reads saved_stage
     * again and stops the render loop, so the menu repaints only on keys.
     */
    public void go_menu() {
        del_img(10);
        del_img(11);
        del_img(12);
        load_img(2);
        ani_step = 0;
        screen = 2;
        m_mode = 0;
        loadRecord(0);
        clear_state = 0;
        game_on = false;
        repaint();
    }

    /**
     * Turns marked codes 6 to 11 back into colours 0 to 5; cells at 12 or 13 stay as they are. An
     * armed item goes back into its count and the cursor returns to its plain single-cell shape.
     */
    public void cancel() { // 모든 색 지정을 취소한다.
        for (int i = 0; i < s_height; i++) {
            for (int j = 0; j < s_width; j++) {
                if (map[i][j] > 5 && map[i][j] < 12)
                    map[i][j] -= 6;
            }
        }
        if (item_mode > 0) {
            item_num[item_mode - 1]++;
            item_mode = tar_kind = item_y = item_x = 0;
        }
        tar_idx = 0; // 취소하면 default 모드를 세팅해 둔다.
    }

    /*
     * 키 이벤트 처리 부분. 현재 화면(screen)에 따라 방향키, 숫자키, 소프트키를 처리한다.
     */

    public void keyPressed(int k) {
        // Play keys are taken only in state 1, so the go animation ignores input.
        if (screen == 10) {
            if (state == 1) {
                // Arrows move the cursor only while nothing awaits confirmation; item_x and item_y
                // keep the whole item area inside the board, so the three-wide item stops with t_x
                // at 7.
                if (k == -1 && tar_idx == 0) {
                    if (t_y > 0)
                        t_y--;
                } else if (k == -2 && tar_idx == 0) {
                    if ((t_y + item_y) < (s_height - 1))
                        t_y++;
                } else if (k == -3 && tar_idx == 0) {
                    if (t_x > 0)
                        t_x--;
                } else if (k == -4 && tar_idx == 0) {
                    if ((t_x + item_x) < (s_width - 1))
                        t_x++;
                } else if (k == -6) {
                    MPlay(2);
                    m_mode = 1;
                    game_on = false;
                    ani_step = -1;
                    p_mode = 100;
                    load_img(100);
                    screen = 100;
                    repaint();
                } else if (k == KEY_NUM2) {
                    if (tar_idx == 0) {
                        c_num = 0;
                        // A plain press needs an unmarked cell; a lone block or an empty cell
                        // gives c_num 1, which is not enough to select.
                        if (item_mode == 0 && map[t_y][t_x] < 6) {
                            check_block(t_x, t_y, map[t_y][t_x]);
                            c_num++;
                            if (c_num > 1) {
                                tar_idx = 1;
                            }
                        } else {
                            // Item 1 marks the single cell whatever its colour; items 2 and 3 mark
                            // every non-empty cell in their 3 by 1 or 2 by 2 area. If nothing was
                            // marked the press is ignored.
                            if (item_mode == 1) {
                                if (map[t_y][t_x] > -1) {
                                    map[t_y][t_x] += 6;
                                    c_num = 1;
                                }
                            } else if (item_mode > 1) {
                                for (int i = t_y; i < t_y + item_y + 1; i++) {
                                    for (int j = t_x; j < t_x + item_x + 1; j++) {
                                        if (map[i][j] > -1) {
                                            map[i][j] += 6;
                                            c_num++;
                                        }
                                    }
                                }
                            }
                            if (c_num == 0) {
                                return;
                            } else {
                                tar_idx = 1;
                            }
                        }
                    } else if (c_num > 0) {
                        // Marked cells become 12, so paint removes them over the next two frames.
                        for (int i = 0; i < s_height; i++) { // 해당 위치의 블록들을
                                                             // 없애버림.
                            for (int j = 0; j < s_width; j++) {
                                if (map[i][j] > 5 && map[i][j] < 12)
                                    map[i][j] = 12;
                            }
                        }
                        tar_idx = tar_kind = item_y = item_x = item_mode = 0; // 모두 디폴트
                                                                              // 상태로.
                        timer += c_num * i_time; // 시간을 개수에 따라 더함.
                        // Clearing 6 blocks adds 66 frames, and the total is capped at the stage's
                        // full time.
                        if (timer > m_time)
                            timer = m_time;

                        // Shows the cleared count unless an item award below switches the overlay
                        // to msg 100.
                        msg = 10;
                        int t = get_rnd(2);

                        // A -1 from get_signed_rnd(2) gives no item; otherwise more than 8 blocks
                        // grant slot 1 or 2 at random, and 6 to 8 blocks grant slot 0 when t is 1.
                        if (get_signed_rnd(2) == -1) {
                            get_item = 0;
                        } else {
                            if (c_num > 8) {
                                get_item = t + 1;
                                msg = 100;
                                // Counts are capped at 9 because saveRecord packs the three counts
                                // as decimal digits of one int.
                                if (item_num[get_item] < 9)
                                    item_num[get_item]++;

                            } else if (c_num > 5 && t != 0) {
                                if (t == 1)
                                    get_item = 0;
                                else
                                    get_item = 1;
                                if (item_num[get_item] < 9)
                                    item_num[get_item]++;
                                msg = 100;
                            }
                        }
                        MPlay(1);
                        return;
                    }
                } else if (k == KEY_NUM3)
                    cancel();
                else if (k == -7) {
                    // The right soft key opens the item picker; cancel first drops any marks and
                    // refunds an armed item.
                    MPlay(2);
                    cancel();
                    game_on = false;
                    screen = 20;
                    m_mode = 0;
                    repaint();
                }
            }
        } else if (screen == 2) {
            // Up and down wrap through the rows and skip row 4 (photos) while saved_stage is 3 or
            // less; in the short menu they toggle between rows 0 and 1.
            if (k == -1) {
                if (m_mode < 1) {
                    if (clear_state == 0)
                        m_mode = 5;
                    else
                        m_mode = 1;
                } else {
                    if (clear_state == 0) {
                        if (m_mode != 5) {

                            m_mode--;
                        } else if (saved_stage > 3) {
                            m_mode = 4;
                        } else {
                            m_mode = 3;
                        }

                    } else
                        m_mode--;
                }
            }
            if (k == -2) {
                if (clear_state == 0) {
                    if (m_mode > 4) {
                        m_mode = 0;
                    } else if (m_mode != 3) {
                        m_mode++;
                    } else if (saved_stage > 3) {
                        m_mode = 4;
                    } else {
                        m_mode = 5;
                    }
                } else {
                    if (m_mode == 1)
                        m_mode = 0;
                    else
                        m_mode = 1;
                }
            }
            // Number keys pick a row directly as k - KEY_NUM1: keys 1 to 6 in the full menu, 1 and
            // 2 in the short one.
            int key_end = KEY_NUM7;
            if (clear_state == 1)
                key_end = KEY_NUM3;

            if (k == -7 || k == KEY_POUND || (k > KEY_NUM0 && k < key_end)) {
                if (k > KEY_NUM0) {
                    // Key 5 (photos) is ignored until stage 4 has been reached.
                    if (saved_stage < 4 && k == KEY_NUM5)
                        return;
                    m_mode = k - KEY_NUM1;
                }
                // Row 0 starts at stage 1 with items 3, 1, 1; row 1 continues from the saved stage
                // and items; both go through the loading screen.
                if (m_mode < 2) {
                    del_img(2);
                    if (m_mode == 0) {
                        stage = 1;
                        item_num[0] = 3;
                        item_num[1] = 1;
                        item_num[2] = 1;
                    } else {
                        loadRecord(0);
                        loadRecord(1);
                        // 13 means every stage was cleared; it is lowered to 12 so continue
                        // replays the last stage.
                        if (saved_stage == 13) {
                            saved_stage = 12;
                            stage = 12;
                        } else
                            stage = saved_stage;
                    }
                    game_mode = 0;
                    msg = 1000;
                    screen = 1000;
                    game_on = true;
                }
                if (m_mode == 5) {
                    app.destroyApp(true);
                    app.notifyDestroyed();
                    return;
                }
                // Rows 2 and 3 open help (screen -2) and settings (screen -3) by negating the row.
                if ((m_mode > 1) && (m_mode < 4)) {
                    ani_step = -1;
                    if (m_mode == 3)
                        load_img(1003);

                    p_mode = 0;
                    b_step = 0;
                    screen = -m_mode;
                }
                if (m_mode == 4) {
                    del_img(2);
                    load_img(555);
                    m_mode = 1;
                    screen = 555;
                    // One photo per completed group of three stages: saved_stage 7 gives 2.
                    max_pic = (saved_stage - 1) / 3;
                }
            }

            // The left soft key or * switches the short menu to the full one.
            if (clear_state == 1) {
                if (k == -6 || k == KEY_STAR) {
                    clear_state = 0;
                    m_mode = 0;
                }
            }
            repaint();
        } else if (screen == 100) {
            // Rows 1 to 6 wrap; row 4 is the sound switch, set with left and right.
            if (k == -1) {
                if (m_mode == 1)
                    m_mode = 6;
                else
                    m_mode--;
            }
            if (k == -2) {
                if (m_mode == 6)
                    m_mode = 1;
                else
                    m_mode++;
            }

            if (m_mode == 4) {
                if (k == -3) {
                    vol = 1;
                }
                if (k == -4) {
                    vol = -1;
                }
            }

            if (k == -7 || k == KEY_POUND || (k > KEY_NUM0 && k < KEY_NUM7)) {
                // This menu's rows are 1..6, so key '1' maps to 1, unlike the main menu's 0-based
                // k - KEY_NUM1.
                if (k > KEY_NUM0)
                    m_mode = k - KEY_NUM0;
                // Choosing the sound row does nothing more and keeps the menu text loaded.
                if (m_mode == 4)
                    return;
                del_img(100);
                if (m_mode == 5) {
                    go_menu();
                    return;
                }
                // Row 2 gives up the stage: msg 2 sends the next game frame to game over, and
                // game_mode 1 lets that screen retry.
                if (m_mode == 2) {
                    screen = 10;
                    msg = 2;
                    ani_step = 0;
                    game_mode = 1;
                    game_on = true;
                    System.gc();
                }
                if (m_mode == 6) {
                    app.destroyApp(true);
                    app.notifyDestroyed();
                    return;
                }
                // Row 1 resumes; p_mode is still 100, so paint skips the go animation.
                if (m_mode == 1) {
                    screen = 10;
                    game_on = true;
                    System.gc();
                }
                if (m_mode == 3) { // 도움말 화면을 재활용
                    ani_step = -1;
                    screen = -2;
                }
            }
            repaint();

        } else if (screen == 20) {
            // Key 2, the right soft key or key 3 closes the picker, arming the chosen item only if
            // its count is above 0. The cursor is pulled in so the area fits: the 2 by 2 needs a
            // cell to the right and below, the row of 3 needs t_x at most 7.
            if (k == KEY_NUM2 || k == -7 || k == KEY_NUM3) {
                if (item_num[m_mode] > 0) {
                    MPlay(3);
                    if (m_mode == 2) {
                        if (t_y == s_height - 1)
                            t_y--;
                        if (t_x == s_width - 1)
                            t_x--;
                        item_y = item_x = 1;
                    } else if (m_mode == 1) {
                        if (t_x > s_width - 3)
                            t_x = s_width - 3;
                        item_x = 2;
                        item_y = 0;
                    }
                    item_num[m_mode]--;
                    // tar_kind also picks the cursor frame that outlines the armed item.
                    tar_kind = item_mode = m_mode + 1;
                }
                // Key 3 arms and then cancels, which refunds the item, so it closes the picker
                // without using one.
                if (k == KEY_NUM3)
                    cancel();
                screen = 10;
                game_on = true;
                return;
            }
            // Left and right wrap over the three slots.
            if (k == -3) {
                if (m_mode != 0)
                    m_mode--;
                else
                    m_mode = 2;
            }
            if (k == -4) {
                if (m_mode != 2)
                    m_mode++;
                else
                    m_mode = 0;
            }

            repaint();
        } else if (screen == 555) {
            // Pages wrap between 1 and max_pic.
            if (k == -3) {
                if (m_mode != 1)
                    m_mode--;
                else
                    m_mode = max_pic;
            }
            if (k == -4) {
                if (m_mode != max_pic)
                    m_mode++;
                else
                    m_mode = 1;
            }
            // Back to the menu, loading its photo again.
            if (k == -6 || k == KEY_STAR) {
                m_mode = 0;
                del_img(555);
                load_img(2);
                screen = 2;
            }

            repaint();
        } else if (screen < 0) {
            // Confirm leaves help or settings: back to the menu, or back to play when help was
            // opened from the in-game menu (p_mode 100).
            if (k == -7 || k == KEY_POUND) {
                del_img(1003);
                if (p_mode != 100) {
                    screen = 2;
                    ani_step = 0;
                    repaint();
                } else {
                    screen = 10;
                    game_on = true;
                }
                return;
            }
            if (screen == -3) {
                // Up and down wrap between row 0 (sound) and row 1 (vibration); left turns the
                // current row on, right turns it off.
                if (k == -1) {
                    if (p_mode > 0)
                        p_mode--;
                    else
                        p_mode = 1;
                }
                if (k == -2) {
                    if (p_mode < 1)
                        p_mode++;
                    else
                        p_mode = 0;
                }
                if (p_mode == 0) {
                    if (k == -3)
                        vol = 1;
                    if (k == -4)
                        vol = -1;
                }
                if (p_mode == 1) {
                    if (k == -3)
                        vib = 1;
                    if (k == -4)
                        vib = -1;
                }
            }
            if (screen == -2) {
                // Left and right wrap over help pages 0 to 3.
                if (k == -3) {
                    if (b_step != 0)
                        b_step--;
                    else
                        b_step = 3;
                }
                if (k == -4) {
                    if (b_step != 3)
                        b_step++;
                    else
                        b_step = 0;
                }
            }
            repaint();
        } else if (screen == 200) {
            // Only step 17, after the animation, takes the confirm key: with stages left it starts
            // the closing wipe, after a full clear it returns to the menu.
            if (ani_step == 17) {
                if (k == -7 || k == KEY_POUND) {
                    if (clear_state == 0) {
                        game_mode = 2;
                        ani_step = 18;
                    } else {
                        go_menu();
                    }
                }
            }

        } else if (screen == 300) {
            // Retry happens only when the game ended with game_mode 1 and the animation is past
            // its last step.
            if (k == -7) {
                if (ani_step > s_height + 11) {
                    if (game_mode == 1) {
                        init_game();
                    } else if (game_mode == -1) {
                        game_mode = -3333;
                    }
                }
            }
        } else if (screen == 1) {
            if (ani_step > 13) { // 로고 애니메이션이 끝난 뒤 키를 누르면 타이틀 화면으로.
                del_img(1);
                ani_step = 0;
                screen = 123;
            }
        } else if (screen == 123) {
            // The left soft key or * opens the full menu, the right soft key or # the short
            // two-row one; the title images are released first.
            if (ani_step > 10) {
                if (k == -6 || k == -7 || k == KEY_STAR || k == KEY_POUND) {
                    if (k == -6 || k == KEY_STAR)
                        clear_state = 0;
                    else if (k == -7 || k == KEY_POUND)
                        clear_state = 1;
                    imgWel = null;
                    imgPlay = null;
                    game_on = false;
                    load_img(2);
                    screen = 2;
                    loadRecord(0);
                    m_mode = ani_step = 0;
                }
            }
        }

    }

    /**
     * Creates the shared Sound with MANA at full gain, 255; if this fails sound stays null and
     * every MPlay call ends in its catch.
     */
    public void init_sound() {
        try {
            sound = new Sound(MANA, 1);
            sound.setGain(255);
        } catch (Exception e) {
        }
    }

    /**
     * When sound is on, stops the current tone and plays the one numbered i; a number outside 1 to
     * 5 replays the last loaded tone.
     */
    public void MPlay(int i) {
        if (vol > 0) { // 음향 on.
            try {
                sound.stop();
                if (i == 1) {
                    sound.init(MANA, 1);
                } else if (i == 2) {
                    sound.init(CH_WP, 1);
                } else if (i == 3) {
                    sound.init(DEM, 1);
                } else if (i == 4) {
                    sound.init(WIN, 1);
                } else if (i == 5) {
                    sound.init(LOSE, 1);
                }
                sound.play(1);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Set to -1 by hideNotify on the photo viewer; the next paint of that screen skips one photo
     * load and resets it to 0.
     */
    private int hideState;

    /**
     * Vibrates for 1000 ms when vibration is on; only the game over path calls it.
     */
    public void call_vib() {
        if (vib == 1) {
            DeviceControl.startVibra(1, 1000);
        }
    }

    /**
     * Called when the canvas is hidden; only the photo viewer reacts.
     */
    public void hideNotify() {
        if (screen == 555) {
            hideState = -1;
        }
    }
}
