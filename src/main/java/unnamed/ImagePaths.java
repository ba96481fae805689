/*
 * Lists the game's image resource paths as one public constant array, read by position, so
 * inserting or reordering an entry shifts the index of every entry after it.
 */
package unnamed;

public final class ImagePaths {

   /**
    * Paths begin with a slash, naming resources from the root of the application's resources.
    */
   public static final String[] imagePaths = new String[]{"/surge_num.png", "/surge_pieces.png", "/switches.png", "/conduit.png", "/background.png", "/surges.png", "/recievers.png", "/menuIcon.png", "/Legal.png", "/fox_logo.png", "/iplay_logo.png", "/hud_bottom.png", "/hud_top.png", "/digi_H.png", "/digi_V.png", "/digi_H_dim.png", "/digi_V_dim.png", "/ctu_desktop.png", "/title.png", "/hud_hp.png", "/hud_hp_red.png", "/hud_hp_grey.png", "/more.png", "/less.png", "/pointer.png", "/numbers.png", "/window_border.png", "/terrorist.png", "/test.png", "/tileset.png", "/spinlock.png", "/balls.png", "/target.png", "/sniperBorder.png", "/crack_board.png", "/crack_num_light.png", "/camera.png", "/hud_icons.png", "/sokoMe.png", "/sokoBall.png", "/sokoBlock.png", "/trail.png", "/goal_block.png", "/chloe.png", "/copterTiles.png", "/copterWall.png", "/copter.png", "/copterCrash.png", "/static.png", "/jack.png", "/curtis.png", "/bill.png", "/arrows.png", "/tab.png", "/tab_big.png", ""};

}
