/*
 * Lists the level map resource paths as one constant array: a development map, then levels 01 to
 * 20.
 */
package unnamed;

public final class LevelPaths {

   /**
    * Levels have two layer files plus an Info file, or only an Info file, so an index is not three
    * times the level number; Level03Info sits at 9, right after Level02Info at 8.
    */
   public static final String[] levelPaths = new String[]{"/DevMapL0.MAP", "/DevMapL1.MAP", "/DevMapInfo.MAP", "/Level01L0.MAP", "/Level01L1.MAP", "/Level01Info.MAP", "/Level02L0.MAP", "/Level02L1.MAP", "/Level02Info.MAP", "/Level03Info.MAP", "/Level04L0.MAP", "/Level04L1.MAP", "/Level04Info.MAP", "/Level05Info.MAP", "/Level06Info.MAP", "/Level07L0.MAP", "/Level07L1.MAP", "/Level07Info.MAP", "/Level08Info.MAP", "/Level09L0.MAP", "/Level09L1.MAP", "/Level09Info.MAP", "/Level10L0.MAP", "/Level10L1.MAP", "/Level10Info.MAP", "/Level11L0.MAP", "/Level11L1.MAP", "/Level11Info.MAP", "/Level12L0.MAP", "/Level12L1.MAP", "/Level12Info.MAP", "/Level13Info.MAP", "/Level14Info.MAP", "/Level15L0.MAP", "/Level15L1.MAP", "/Level15Info.MAP", "/Level16L0.MAP", "/Level16L1.MAP", "/Level16Info.MAP", "/Level17Info.MAP", "/Level18Info.MAP", "/Level19Info.MAP", "/Level20L0.MAP", "/Level20L1.MAP", "/Level20Info.MAP", ""};

}
