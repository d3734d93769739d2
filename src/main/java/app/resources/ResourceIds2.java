/*
 * Holds a table of numeric index constants and a set of integer arrays, with no methods, so
 * callers read everything through static access on the class. The class is abstract and declares
 * no constructor of its own, so it is not meant to be instantiated; its members belong to the
 * class rather than to any object. Every field is public, static and not final, so its initializer
 * runs once, in textual order, when the class is first initialized, and any later assignment from
 * elsewhere is seen by every reader. The arrays are ordinary mutable Java arrays, so writing into
 * one element changes what all readers of that field see.
 */
package app.resources;

/**
 * Styleable attribute arrays and attribute index constants.
 */
public abstract class ResourceIds2 {

    /**
     * Starts one of several runs that climb by one across interleaved fields: index1, index6,
     * index12, index18 and index24 hold 25, 26, 27, 28 and 29. If attrSet1 is read at this
     * position, attrSet1[index1] is attrSet1[25], which is 2130969418.
     */
    public static int index1 = 25;

    /**
     * No initializer, so Java gives this static int the default value 0. Used as an array position
     * it selects the first element, and on an empty array such as attrSet4 even position 0 throws
     * ArrayIndexOutOfBoundsException.
     */
    public static int index2;

    /**
     * Begins a shorter climbing run: index3, index9, index15, index21 and index28 hold 6, 7, 8, 9
     * and 10, after which index34 jumps to 15.
     */
    public static int index3 = 6;

    /**
     * Starts the run with the highest values in the table: index4, index10, index16, index22 and
     * index29 hold 42 through 46, and the run continues through index104, which holds 62.
     */
    public static int index4 = 42;

    public static int index5 = 1;

    public static int index6 = 26;

    /**
     * Also left at the default 0, like index2, index14 and index19. These stay 0 only until some
     * other code assigns them, because the fields are not final.
     */
    public static int index7;

    public static int index8 = 1;

    public static int index9 = 7;

    public static int index10 = 43;

    public static int index11 = 2;

    public static int index12 = 27;

    public static int index13 = 2;

    public static int index14;

    public static int index15 = 8;

    public static int index16 = 44;

    public static int index17 = 3;

    public static int index18 = 28;

    public static int index19;

    public static int index20 = 1;

    public static int index21 = 9;

    public static int index22 = 45;

    public static int index23 = 4;

    public static int index24 = 29;

    public static int index25 = 1;

    public static int index26 = 1;

    public static int index27 = 2;

    public static int index28 = 10;

    public static int index29 = 46;

    public static int index30 = 5;

    public static int index31 = 30;

    public static int index32 = 2;

    public static int index33 = 3;

    /**
     * Breaks the step-of-one pattern: the previous member of this run, index28, holds 10, and this
     * field holds 15. Any code that assumes consecutive values across the run would be off by five
     * here.
     */
    public static int index34 = 15;

    public static int index35 = 47;

    public static int index36 = 6;

    public static int index37 = 31;

    public static int index38 = 3;

    public static int index39 = 4;

    public static int index40 = 17;

    public static int index41 = 48;

    public static int index42 = 7;

    public static int index43 = 32;

    public static int index44 = 4;

    public static int index45 = 5;

    public static int index46 = 49;

    public static int index47 = 8;

    public static int index48 = 33;

    /**
     * Defaults to 0; index51 and index53 below are also uninitialized, so three fields in a row of
     * the same run all start at 0.
     */
    public static int index49;

    public static int index50 = 6;

    public static int index51;

    public static int index52 = 6;

    public static int index53;

    /**
     * Continues the high run, where index46 holds 49 and this field holds 50. The next members are
     * index59 and index65, which hold 51 and 52.
     */
    public static int index54 = 50;

    public static int index55 = 34;

    public static int index56 = 1;

    public static int index57 = 7;

    public static int index58 = 7;

    public static int index59 = 51;

    public static int index60 = 35;

    public static int index61 = 2;

    public static int index62 = 8;

    public static int index63;

    public static int index64;

    public static int index65 = 52;

    public static int index66 = 36;

    public static int index67 = 9;

    public static int index68 = 1;

    public static int index69 = 1;

    /**
     * In the high run this value follows index65 = 52, so the step here is three rather than one.
     * Values 53 and 54 are not taken by any neighbouring member of the run.
     */
    public static int index70 = 55;

    public static int index71;

    public static int index72 = 37;

    public static int index73 = 2;

    public static int index74 = 56;

    public static int index75 = 1;

    /**
     * In the 25-to-41 run that began at index1, index72 holds 37 and this field holds 39, skipping
     * 38. The run then resumes stepping by one with index81 = 40 and index86 = 41.
     */
    public static int index76 = 39;

    public static int index77;

    public static int index78 = 3;

    public static int index79 = 57;

    public static int index80 = 2;

    public static int index81 = 40;

    public static int index82 = 1;

    public static int index83 = 4;

    public static int index84 = 58;

    public static int index85 = 3;

    public static int index86 = 41;

    public static int index87 = 2;

    public static int index88 = 5;

    public static int index89 = 59;

    public static int index90 = 4;

    public static int index91 = 3;

    public static int index92;

    public static int index93 = 6;

    public static int index94 = 60;

    public static int index95 = 5;

    public static int index96;

    public static int index97 = 4;

    public static int index98 = 7;

    public static int index99 = 61;

    public static int index100 = 6;

    /**
     * Belongs to a run of small values: index101, index106, index112 and index119 hold 1, 2, 3 and
     * 4. Starting at 1 rather than 0, it never addresses the first array element.
     */
    public static int index101 = 1;

    public static int index102 = 5;

    public static int index103 = 8;

    /**
     * Holds 62, the top of the high run that started at index4 = 42. Read as a position, it needs
     * an array of at least 63 elements, since valid positions run from 0 to length minus 1.
     */
    public static int index104 = 62;

    public static int index105 = 7;

    public static int index106 = 2;

    public static int index107 = 6;

    /**
     * Both index108 and index109 default to 0, so the two adjacent fields are equal until one is
     * reassigned.
     */
    public static int index108;

    public static int index109;

    public static int index110 = 9;

    public static int index111 = 8;

    public static int index112 = 3;

    public static int index113 = 7;

    public static int index114 = 1;

    public static int index115 = 1;

    public static int index116 = 10;

    public static int index117;

    public static int index118 = 9;

    public static int index119 = 4;

    public static int index120 = 8;

    public static int index121 = 2;

    public static int index122 = 2;

    public static int index123 = 11;

    public static int index124 = 1;

    public static int index125 = 10;

    public static int index126 = 5;

    public static int index127 = 9;

    public static int index128 = 3;

    public static int index129 = 3;

    public static int index130 = 12;

    public static int index131 = 2;

    public static int index132 = 11;

    public static int index133 = 6;

    public static int index134 = 4;

    public static int index135 = 4;

    public static int index136 = 13;

    public static int index137;

    public static int index138 = 5;

    public static int index139 = 5;

    /**
     * Opens a run stepping by one that reaches 41 at the last field: index140, index146, index152
     * and index158 hold 14 through 17, and index301 ends it with 41.
     */
    public static int index140 = 14;

    public static int index141;

    public static int index142 = 1;

    public static int index143;

    public static int index144 = 6;

    public static int index145 = 6;

    public static int index146 = 15;

    public static int index147;

    public static int index148 = 1;

    public static int index149 = 1;

    public static int index150 = 7;

    public static int index151 = 7;

    public static int index152 = 16;

    public static int index153 = 1;

    public static int index154;

    public static int index155 = 2;

    public static int index156 = 8;

    public static int index157 = 8;

    public static int index158 = 17;

    public static int index159 = 2;

    public static int index160 = 1;

    /**
     * Defaults to 0, as do index167 and index174 further down. Between these zero fields the table
     * keeps interleaving several independent runs.
     */
    public static int index161;

    public static int index162 = 9;

    public static int index163 = 9;

    public static int index164 = 18;

    public static int index165 = 3;

    public static int index166 = 2;

    public static int index167;

    public static int index168 = 1;

    public static int index169 = 10;

    public static int index170 = 19;

    public static int index171 = 4;

    public static int index172 = 3;

    public static int index173 = 1;

    public static int index174;

    public static int index175 = 11;

    public static int index176 = 20;

    public static int index177 = 5;

    public static int index178 = 4;

    public static int index179;

    /**
     * index179 and index180 both default to 0, as do index185 and index186 just after. That makes
     * two adjacent pairs of zeros within a few fields.
     */
    public static int index180;

    public static int index181 = 12;

    public static int index182 = 21;

    public static int index183 = 6;

    public static int index184 = 5;

    public static int index185;

    public static int index186;

    public static int index187 = 1;

    public static int index188 = 2;

    /**
     * Starts another climbing run: index189, index195, index202 and index208 hold 13 through 16,
     * and the run carries on to index258, which holds 25.
     */
    public static int index189 = 13;

    public static int index190 = 22;

    public static int index191 = 6;

    public static int index192 = 1;

    public static int index193 = 1;

    public static int index194 = 3;

    public static int index195 = 14;

    public static int index196 = 23;

    public static int index197 = 7;

    public static int index198 = 2;

    public static int index199 = 2;

    public static int index200;

    public static int index201 = 4;

    public static int index202 = 15;

    public static int index203 = 24;

    public static int index204 = 8;

    public static int index205 = 3;

    public static int index206 = 1;

    public static int index207 = 5;

    public static int index208 = 16;

    public static int index209 = 25;

    public static int index210 = 9;

    public static int index211 = 4;

    public static int index212 = 2;

    public static int index213 = 6;

    public static int index214 = 17;

    public static int index215 = 26;

    public static int index216 = 10;

    public static int index217 = 5;

    public static int index218 = 7;

    public static int index219 = 18;

    public static int index220 = 27;

    public static int index221 = 11;

    public static int index222 = 6;

    /**
     * Defaults to 0 and sits among fields stepping by one: index218 holds 7 and index224 holds 8.
     */
    public static int index223;

    public static int index224 = 8;

    public static int index225 = 19;

    public static int index226 = 28;

    public static int index227 = 12;

    public static int index228 = 7;

    public static int index229 = 1;

    public static int index230 = 9;

    public static int index231 = 20;

    public static int index232 = 29;

    public static int index233 = 13;

    public static int index234 = 8;

    public static int index235 = 2;

    public static int index236 = 10;

    public static int index237 = 21;

    public static int index238 = 30;

    public static int index239 = 14;

    public static int index240 = 9;

    public static int index241 = 11;

    public static int index242 = 22;

    public static int index243 = 31;

    public static int index244 = 15;

    public static int index245 = 10;

    public static int index246 = 12;

    public static int index247 = 23;

    public static int index248 = 32;

    public static int index249 = 16;

    public static int index250 = 11;

    /**
     * Another default-0 field; index260, index269 and index285 below are the remaining fields
     * without initializers in this part of the table.
     */
    public static int index251;

    public static int index252 = 13;

    public static int index253 = 24;

    public static int index254 = 33;

    public static int index255 = 17;

    public static int index256 = 12;

    public static int index257 = 14;

    public static int index258 = 25;

    public static int index259 = 34;

    public static int index260;

    /**
     * Begins a run from 18 upward: index261, index266, index272 and index278 hold 18, 19, 20 and
     * 21, and index298 ends it at 24.
     */
    public static int index261 = 18;

    public static int index262 = 13;

    public static int index263 = 15;

    public static int index264 = 35;

    public static int index265 = 1;

    public static int index266 = 19;

    public static int index267 = 14;

    public static int index268 = 16;

    public static int index269;

    public static int index270 = 36;

    public static int index271 = 2;

    public static int index272 = 20;

    public static int index273 = 15;

    public static int index274 = 17;

    public static int index275 = 1;

    public static int index276 = 37;

    public static int index277 = 3;

    public static int index278 = 21;

    public static int index279 = 16;

    public static int index280 = 18;

    public static int index281 = 2;

    public static int index282 = 38;

    public static int index283 = 4;

    public static int index284 = 22;

    public static int index285;

    public static int index286 = 19;

    /**
     * Holds the same value, 19, as the field just above it, index286; index293 and index294 also
     * share 20. Each is a separate variable, so reassigning one does not change the other.
     */
    public static int index287 = 19;

    public static int index288 = 3;

    public static int index289 = 39;

    public static int index290 = 5;

    public static int index291 = 23;

    public static int index292 = 1;

    public static int index293 = 20;

    public static int index294 = 20;

    public static int index295 = 4;

    public static int index296 = 40;

    public static int index297 = 6;

    public static int index298 = 24;

    public static int index299 = 21;

    public static int index300 = 5;

    /**
     * Last field in the 14-to-41 run, 41. The arrays follow below, each created by its own
     * initializer when the class is initialized.
     */
    public static int index301 = 41;

    /**
     * Has 29 entries, so valid positions are 0 through 28, and the values appear in ascending
     * order. Positions 3 through 8 hold the consecutive values 2130968823 to 2130968828, which
     * also appear in attrSet120.
     */
    public static int[] attrSet1 = {
        2130968640, 2130968647, 2130968648, 2130968823, 2130968824, 2130968825, 2130968826, 2130968827, 2130968828,
        2130968866, 2130968883, 2130968884, 2130968911, 2130969001, 2130969008, 2130969014, 2130969015, 2130969018,
        2130969037, 2130969055, 2130969180, 2130969276, 2130969324, 2130969331, 2130969332, 2130969418, 2130969421,
        2130969511, 2130969521
    };

    /**
     * Has a single entry, so only position 0 is valid. The same value opens attrSet40 and
     * attrSet62.
     */
    public static int[] attrSet2 = {
        16842931
    };

    /**
     * Single entry; its one value also opens attrSet25 and appears in attrSet35, attrSet36 and
     * attrSet121.
     */
    public static int[] attrSet3 = {
        16843071
    };

    /**
     * Empty, with length 0: a loop over it runs zero times, and any subscript, including 0, throws
     * ArrayIndexOutOfBoundsException.
     */
    public static int[] attrSet4 = {
    };

    /**
     * Six entries. Its first two values are also the first two of attrSet1, and its last three
     * (2130969001, 2130969421, 2130969521) appear in attrSet1 as well.
     */
    public static int[] attrSet5 = {
        2130968640, 2130968647, 2130968781, 2130969001, 2130969421, 2130969521
    };

    public static int[] attrSet6 = {
        2130968932, 2130969043
    };

    /**
     * Eight entries: one value in the low range followed by seven in the high range, still in
     * ascending order.
     */
    public static int[] attrSet7 = {
        16842994, 2130968705, 2130968706, 2130969168, 2130969169, 2130969272, 2130969382, 2130969384
    };

    /**
     * Same six values as attrSet109, in the same order, but created by a separate initializer, so
     * the two fields refer to distinct arrays, and writing to one leaves the other unchanged.
     */
    public static int[] attrSet8 = {
        16843036, 16843156, 16843157, 16843158, 16843532, 16843533
    };

    public static int[] attrSet9 = {
        16842960, 16843161
    };

    /**
     * Four entries; its first value, 16843161, is the sole entry of attrSet110 and the second
     * entry of attrSet9.
     */
    public static int[] attrSet10 = {
        16843161, 16843849, 16843850, 16843851
    };

    public static int[] attrSet11 = {
        16842964, 16843919, 16844096, 2130968911, 2130968933, 2130969158, 2130969159, 2130969412
    };

    /**
     * Four ascending values that skip 2130969408, so they are not a contiguous range.
     */
    public static int[] attrSet12 = {
        2130969406, 2130969407, 2130969409, 2130969410
    };

    public static int[] attrSet13 = {
        2130969155, 2130969156
    };

    public static int[] attrSet14 = {
        16843033, 2130969397, 2130969509, 2130969510
    };

    public static int[] attrSet15 = {
        16843074, 2130969505, 2130969506, 2130969507
    };

    /**
     * Seven entries; its first value, 16842804, also opens attrSet17, attrSet77, attrSet119 and
     * attrSet121.
     */
    public static int[] attrSet16 = {
        16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667
    };

    /**
     * Has 21 entries, positions 0 to 20. Its last four values, 2130968978, 2130968987, 2130969461
     * and 2130969489, are also the last four of attrSet116.
     */
    public static int[] attrSet17 = {
        16842804, 2130968634, 2130968635, 2130968636, 2130968637, 2130968638, 2130968892, 2130968893, 2130968894,
        2130968895, 2130968897, 2130968898, 2130968899, 2130968900, 2130968956, 2130968978, 2130968987, 2130969078,
        2130969161, 2130969461, 2130969489
    };

    /**
     * Has 125 entries, so the last valid position is 124. It starts with two low-range values, and
     * the rest run in ascending order, with long runs of consecutive numbers such as 2130968576
     * through 2130968588.
     */
    public static int[] attrSet18 = {
        16842839, 16842926, 2130968576, 2130968577, 2130968578, 2130968579, 2130968580, 2130968581, 2130968582,
        2130968583, 2130968584, 2130968585, 2130968586, 2130968587, 2130968588, 2130968591, 2130968592, 2130968593,
        2130968594, 2130968595, 2130968596, 2130968597, 2130968598, 2130968599, 2130968600, 2130968601, 2130968602,
        2130968603, 2130968604, 2130968605, 2130968606, 2130968607, 2130968611, 2130968612, 2130968613, 2130968614,
        2130968615, 2130968633, 2130968680, 2130968698, 2130968699, 2130968700, 2130968701, 2130968702, 2130968708,
        2130968709, 2130968732, 2130968741, 2130968789, 2130968790, 2130968791, 2130968792, 2130968793, 2130968794,
        2130968795, 2130968802, 2130968803, 2130968811, 2130968838, 2130968880, 2130968881, 2130968882, 2130968885,
        2130968887, 2130968905, 2130968906, 2130968908, 2130968909, 2130968910, 2130969014, 2130969029, 2130969164,
        2130969165, 2130969166, 2130969167, 2130969170, 2130969171, 2130969172, 2130969173, 2130969174, 2130969175,
        2130969176, 2130969177, 2130969178, 2130969300, 2130969301, 2130969302, 2130969323, 2130969325, 2130969336,
        2130969339, 2130969340, 2130969341, 2130969362, 2130969363, 2130969364, 2130969365, 2130969394, 2130969395,
        2130969428, 2130969472, 2130969474, 2130969475, 2130969476, 2130969478, 2130969479, 2130969480, 2130969481,
        2130969484, 2130969485, 2130969523, 2130969524, 2130969526, 2130969527, 2130969565, 2130969574, 2130969575,
        2130969576, 2130969577, 2130969578, 2130969579, 2130969580, 2130969581, 2130969582, 2130969583
    };

    /**
     * Seven entries, all in the high range.
     */
    public static int[] attrSet19 = {
        2130968641, 2130968660, 2130968662, 2130969016, 2130969242, 2130969282, 2130969564
    };

    public static int[] attrSet20 = {
        16843065, 2130969006, 2130969038, 2130969252, 2130969374, 2130969376, 2130969534, 2130969537, 2130969539
    };

    /**
     * Eleven entries. It shares its first two values with attrSet22, and its last three
     * (2130969294, 2130969296, 2130969297) are exactly the contents of attrSet54.
     */
    public static int[] attrSet21 = {
        2130968649, 2130968911, 2130968944, 2130968945, 2130968946, 2130968947, 2130968948, 2130969009, 2130969294,
        2130969296, 2130969297
    };

    /**
     * Twelve entries; it begins with the same 2130968649 and 2130968911 as attrSet21, then
     * diverges.
     */
    public static int[] attrSet22 = {
        2130968649, 2130968911, 2130969047, 2130969050, 2130969052, 2130969053, 2130969056, 2130969068, 2130969069,
        2130969070, 2130969077, 2130969250
    };

    /**
     * Thirteen entries, starting with a single low-range value.
     */
    public static int[] attrSet23 = {
        16843840, 2130968649, 2130968669, 2130968670, 2130968671, 2130968672, 2130968673, 2130968675, 2130968676,
        2130968677, 2130968994, 2130969368, 2130969371
    };

    /**
     * Single entry, so only position 0 is valid.
     */
    public static int[] attrSet24 = {
        2130968617
    };

    /**
     * Thirteen entries; its first two, 16843071 and 16843072, also appear together in attrSet35,
     * attrSet36 and attrSet121.
     */
    public static int[] attrSet25 = {
        16843071, 16843072, 2130968723, 2130968724, 2130968725, 2130968727, 2130968728, 2130968729, 2130968829,
        2130968830, 2130968832, 2130968833, 2130968835
    };

    /**
     * A long array starting with seven low-range values. It contains the pair 2130969368 and
     * 2130969371, which is the full contents of attrSet75.
     */
    public static int[] attrSet26 = {
        16842804, 16842901, 16842904, 16842923, 16843039, 16843087, 16843237, 2130968735, 2130968736, 2130968739,
        2130968740, 2130968742, 2130968743, 2130968744, 2130968746, 2130968747, 2130968748, 2130968749, 2130968750,
        2130968751, 2130968752, 2130968757, 2130968758, 2130968759, 2130968761, 2130968774, 2130968775, 2130968776,
        2130968777, 2130968778, 2130968779, 2130968780, 2130968923, 2130969007, 2130969019, 2130969023, 2130969348,
        2130969368, 2130969371, 2130969378, 2130969486, 2130969490
    };

    public static int[] attrSet27 = {
        2130968734, 2130968753, 2130968754, 2130968755, 2130969366, 2130969385, 2130969386
    };

    public static int[] attrSet28 = {
        2130969039, 2130969041, 2130969042
    };

    public static int[] attrSet29 = {
        2130968769, 2130968772
    };

    public static int[] attrSet30 = {
        2130968770, 2130969234, 2130969367
    };

    /**
     * Seventeen entries, positions 0 to 16, including a consecutive run from 2130968935 to
     * 2130968941.
     */
    public static int[] attrSet31 = {
        2130968785, 2130968786, 2130968836, 2130968935, 2130968936, 2130968937, 2130968938, 2130968939, 2130968940,
        2130968941, 2130969245, 2130969356, 2130969358, 2130969413, 2130969511, 2130969512, 2130969522
    };

    public static int[] attrSet32 = {
        2130969091, 2130969092
    };

    /**
     * Five entries: three low-range values followed by two high-range ones.
     */
    public static int[] attrSet33 = {
        16843173, 16843551, 16844359, 2130968618, 2130969074
    };

    public static int[] attrSet34 = {
        16843015, 2130968703, 2130968710, 2130968711
    };

    /**
     * Shares much of its content with attrSet38, including the long consecutive run starting at
     * 2130969096. However, attrSet38 also has 16843189 and 16843190, which this array lacks, so
     * the same position can hold different values in the two arrays.
     */
    public static int[] attrSet35 = {
        16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040,
        16843071, 16843072, 16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559,
        16843560, 16843701, 16843702, 16843770, 16843840, 2130968624, 2130968664, 2130968665, 2130968666, 2130968731,
        2130968818, 2130968819, 2130968891, 2130968958, 2130968959, 2130968960, 2130968961, 2130968962, 2130968963,
        2130968964, 2130968965, 2130968966, 2130968967, 2130968968, 2130968969, 2130968970, 2130968972, 2130968973,
        2130968974, 2130968975, 2130968976, 2130969096, 2130969097, 2130969098, 2130969099, 2130969100, 2130969101,
        2130969102, 2130969103, 2130969104, 2130969105, 2130969106, 2130969107, 2130969108, 2130969109, 2130969110,
        2130969111, 2130969112, 2130969113, 2130969114, 2130969115, 2130969116, 2130969117, 2130969118, 2130969119,
        2130969120, 2130969121, 2130969122, 2130969123, 2130969124, 2130969125, 2130969126, 2130969127, 2130969128,
        2130969129, 2130969130, 2130969131, 2130969132, 2130969133, 2130969134, 2130969135, 2130969136, 2130969137,
        2130969139, 2130969140, 2130969141, 2130969142, 2130969143, 2130969144, 2130969145, 2130969146, 2130969266,
        2130969267, 2130969308, 2130969317, 2130969543, 2130969545, 2130969566
    };

    /**
     * Another long array; it differs from attrSet35 and attrSet38 in its leading low-range values
     * and ends with 2130969150.
     */
    public static int[] attrSet36 = {
        16842948, 16842965, 16842966, 16842967, 16842968, 16842969, 16842972, 16843039, 16843040, 16843071, 16843072,
        16843699, 16843700, 16843840, 2130968664, 2130968665, 2130968666, 2130968731, 2130968815, 2130968818,
        2130968819, 2130968958, 2130968959, 2130968960, 2130968961, 2130968962, 2130968963, 2130968964, 2130968965,
        2130968966, 2130968967, 2130968968, 2130968969, 2130968970, 2130968972, 2130968973, 2130968974, 2130968975,
        2130968976, 2130969084, 2130969096, 2130969097, 2130969098, 2130969099, 2130969100, 2130969101, 2130969102,
        2130969103, 2130969104, 2130969105, 2130969106, 2130969107, 2130969108, 2130969109, 2130969110, 2130969111,
        2130969112, 2130969113, 2130969114, 2130969115, 2130969116, 2130969117, 2130969118, 2130969119, 2130969120,
        2130969121, 2130969122, 2130969123, 2130969124, 2130969125, 2130969126, 2130969127, 2130969128, 2130969129,
        2130969130, 2130969131, 2130969132, 2130969133, 2130969134, 2130969135, 2130969136, 2130969137, 2130969139,
        2130969140, 2130969141, 2130969142, 2130969143, 2130969144, 2130969145, 2130969146, 2130969150
    };

    public static int[] attrSet37 = {
        2130968821, 2130969321
    };

    /**
     * Holds 16843189 and 16843190 where attrSet35 does not, so each later element sits at a higher
     * position than its match in attrSet35.
     */
    public static int[] attrSet38 = {
        16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040,
        16843071, 16843072, 16843189, 16843190, 16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557,
        16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840, 2130968624, 2130968664, 2130968665,
        2130968666, 2130968731, 2130968818, 2130968819, 2130968879, 2130968891, 2130968958, 2130968959, 2130968960,
        2130968961, 2130968962, 2130968963, 2130968964, 2130968965, 2130968966, 2130968967, 2130968968, 2130968969,
        2130968970, 2130968972, 2130968973, 2130968974, 2130968975, 2130968976, 2130969096, 2130969097, 2130969098,
        2130969099, 2130969100, 2130969101, 2130969102, 2130969103, 2130969104, 2130969105, 2130969106, 2130969107,
        2130969108, 2130969109, 2130969110, 2130969111, 2130969112, 2130969113, 2130969114, 2130969115, 2130969116,
        2130969117, 2130969118, 2130969119, 2130969120, 2130969121, 2130969122, 2130969123, 2130969124, 2130969125,
        2130969126, 2130969127, 2130969128, 2130969129, 2130969130, 2130969131, 2130969132, 2130969133, 2130969134,
        2130969135, 2130969136, 2130969137, 2130969139, 2130969140, 2130969141, 2130969142, 2130969143, 2130969144,
        2130969145, 2130969146, 2130969266, 2130969267, 2130969308, 2130969317, 2130969543, 2130969545
    };

    public static int[] attrSet39 = {
        2130969073, 2130969411
    };

    public static int[] attrSet40 = {
        16842931, 2130969087, 2130969088, 2130969089, 2130969138, 2130969148, 2130969149
    };

    /**
     * Nine entries, including a consecutive run from 2130968860 to 2130968865.
     */
    public static int[] attrSet41 = {
        2130968632, 2130968860, 2130968861, 2130968862, 2130968863, 2130968864, 2130968865, 2130968867, 2130968868
    };

    public static int[] attrSet42 = {
        2130968630, 2130968631, 2130968663, 2130968788, 2130968896, 2130968993, 2130969393, 2130969493
    };

    public static int[] attrSet43 = {
        2130968784, 2130968911, 2130968942, 2130969007, 2130969378, 2130969383
    };

    public static int[] attrSet44 = {
        2130968667, 2130968668
    };

    /**
     * Seventeen entries, positions 0 to 16, starting with one low-range value; it also contains
     * the attrSet75 pair.
     */
    public static int[] attrSet45 = {
        16842766, 2130968649, 2130968650, 2130968679, 2130968911, 2130968923, 2130968949, 2130968950, 2130969007,
        2130969017, 2130969244, 2130969330, 2130969348, 2130969368, 2130969371, 2130969378, 2130969559
    };

    /**
     * Single entry equal to the first entry of attrSet44.
     */
    public static int[] attrSet46 = {
        2130968667
    };

    public static int[] attrSet47 = {
        2130969064, 2130969162
    };

    public static int[] attrSet48 = {
        2130968979, 2130968980, 2130968981, 2130968982, 2130968983, 2130968984, 2130968985
    };

    /**
     * Ten entries: five low-range values, then five high-range ones.
     */
    public static int[] attrSet49 = {
        16844082, 16844083, 16844095, 16844143, 16844144, 2130968977, 2130968986, 2130968987, 2130968988, 2130969550
    };

    public static int[] attrSet50 = {
        16843017, 16843264, 2130968989
    };

    /**
     * Twelve entries, all in the low range and in ascending order.
     */
    public static int[] attrSet51 = {
        16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050,
        16844051
    };

    public static int[] attrSet52 = {
        16843173, 16844052
    };

    public static int[] attrSet53 = {
        2130968620, 2130968697, 2130968837, 2130968857, 2130969292, 2130969349, 2130969350, 2130969353, 2130969568
    };

    public static int[] attrSet54 = {
        2130969294, 2130969296, 2130969297
    };

    /**
     * Eighteen entries. Positions 1 through 11 hold exactly the eleven values of attrSet122, in
     * the same order.
     */
    public static int[] attrSet55 = {
        16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770,
        16843840, 2130968859, 2130968992, 2130969266, 2130969268, 2130969543, 2130969545
    };

    /**
     * Twenty entries that match attrSet58 for the first sixteen. This array then ends with
     * 2130969570 to 2130969573, where attrSet58 has 2130969569 to 2130969572.
     */
    public static int[] attrSet56 = {
        16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130968859,
        2130968992, 2130969266, 2130969268, 2130969543, 2130969545, 2130969570, 2130969571, 2130969572, 2130969573
    };

    public static int[] attrSet57 = {
        2130968859, 2130968891, 2130968992, 2130969071, 2130969268, 2130969308, 2130969311, 2130969312, 2130969313,
        2130969314, 2130969387, 2130969543
    };

    /**
     * Twenty entries. It matches attrSet56 up to position 15, but its tail starts one value lower,
     * so equal positions near the end hold different values in the two arrays.
     */
    public static int[] attrSet58 = {
        16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130968859,
        2130968992, 2130969266, 2130969268, 2130969543, 2130969545, 2130969569, 2130969570, 2130969571, 2130969572
    };

    public static int[] attrSet59 = {
        2130968992, 2130969268, 2130969269, 2130969270, 2130969284, 2130969286, 2130969287, 2130969547, 2130969548,
        2130969549
    };

    /**
     * A long array whose values stay in ascending order, ending with four scattered high-range
     * values after the consecutive run.
     */
    public static int[] attrSet60 = {
        16842948, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843701, 16843702, 2130968664,
        2130968665, 2130968666, 2130968731, 2130968818, 2130968819, 2130969096, 2130969097, 2130969098, 2130969099,
        2130969100, 2130969101, 2130969102, 2130969103, 2130969104, 2130969105, 2130969106, 2130969107, 2130969108,
        2130969109, 2130969110, 2130969111, 2130969112, 2130969113, 2130969114, 2130969115, 2130969116, 2130969117,
        2130969118, 2130969119, 2130969120, 2130969121, 2130969122, 2130969123, 2130969124, 2130969125, 2130969126,
        2130969128, 2130969129, 2130969130, 2130969131, 2130969132, 2130969133, 2130969134, 2130969135, 2130969136,
        2130969137, 2130969139, 2130969140, 2130969141, 2130969142, 2130969143, 2130969144, 2130969145, 2130969146,
        2130969243, 2130969248, 2130969251, 2130969256
    };

    public static int[] attrSet61 = {
        16842927, 16842948, 16843046, 16843047, 16843048, 2130968884, 2130968886, 2130969249, 2130969377
    };

    /**
     * Four low-range entries; its first value is also the only entry of attrSet2.
     */
    public static int[] attrSet62 = {
        16842931, 16842996, 16842997, 16843137
    };

    public static int[] attrSet63 = {
        2130969036, 2130969040
    };

    public static int[] attrSet64 = {
        16843436, 16843437
    };

    public static int[] attrSet65 = {
        2130968642, 2130968643, 2130968644, 2130968645
    };

    public static int[] attrSet66 = {
        2130969211, 2130969212, 2130969213, 2130969214, 2130969215
    };

    /**
     * Single entry; the same value appears in attrSet101.
     */
    public static int[] attrSet67 = {
        16843296
    };

    /**
     * Twenty-one entries, starting with six low-range values; it contains the attrSet75 pair.
     */
    public static int[] attrSet68 = {
        16842964, 16843191, 16843192, 16843193, 16843194, 16843237, 2130968649, 2130968650, 2130968845, 2130968911,
        2130969018, 2130969020, 2130969021, 2130969022, 2130969024, 2130969025, 2130969348, 2130969368, 2130969371,
        2130969414, 2130969415
    };

    public static int[] attrSet69 = {
        2130968733, 2130969366, 2130969386
    };

    public static int[] attrSet70 = {
        16843277, 2130968870, 2130968871, 2130968872, 2130968873, 2130969281, 2130969338, 2130969598, 2130969599,
        2130969600
    };

    public static int[] attrSet71 = {
        16843191, 16843192, 16843193, 16843194, 2130969048, 2130969057, 2130969058, 2130969065, 2130969066, 2130969070
    };

    public static int[] attrSet72 = {
        16843237, 2130968726, 2130968735, 2130968737, 2130968738, 2130968739, 2130969348, 2130969368, 2130969371,
        2130969408, 2130969414, 2130969415
    };

    /**
     * Holds the same two values as attrSet74, but in a separate array object. Its second value is
     * also the sole entry of attrSet113.
     */
    public static int[] attrSet73 = {
        2130968710, 2130969561
    };

    /**
     * Equal in content to attrSet73 but a distinct array, so changes to one are not seen through
     * the other.
     */
    public static int[] attrSet74 = {
        2130968710, 2130969561
    };

    /**
     * Two entries; this same pair appears inside several larger arrays, among them attrSet23,
     * attrSet45, attrSet89 and attrSet118.
     */
    public static int[] attrSet75 = {
        2130969368, 2130969371
    };

    /**
     * Three entries. It differs from attrSet77 only at position 0, where it holds 16843958 instead
     * of 16842804.
     */
    public static int[] attrSet76 = {
        16843958, 16844159, 2130969161
    };

    public static int[] attrSet77 = {
        16842804, 16844159, 2130969161
    };

    public static int[] attrSet78 = {
        2130968771, 2130969072
    };

    public static int[] attrSet79 = {
        2130969275
    };

    public static int[] attrSet80 = {
        16842766, 16842960, 16843156, 16843230, 16843231, 16843232
    };

    /**
     * Twenty-three entries, starting with thirteen low-range values in ascending order.
     */
    public static int[] attrSet81 = {
        16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 16843234, 16843235, 16843236,
        16843237, 16843375, 2130968589, 2130968608, 2130968610, 2130968619, 2130968822, 2130969024, 2130969025,
        2130969283, 2130969375, 2130969529
    };

    public static int[] attrSet82 = {
        16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130969329, 2130969416
    };

    public static int[] attrSet83 = {
        2130969257, 2130969258, 2130969259, 2130969260, 2130969261, 2130969262
    };

    public static int[] attrSet84 = {
        2130968624, 2130968891, 2130969265, 2130969267, 2130969308, 2130969543
    };

    public static int[] attrSet85 = {
        2130969285, 2130969288
    };

    public static int[] attrSet86 = {
        2130968628, 2130968858, 2130969084, 2130969263, 2130969266, 2130969380
    };

    public static int[] attrSet87 = {
        2130968874, 2130969085
    };

    public static int[] attrSet88 = {
        2130969458, 2130969459, 2130969460
    };

    /**
     * Twenty-three entries, positions 0 to 22, with a consecutive run from 2130969057 to
     * 2130969063.
     */
    public static int[] attrSet89 = {
        16842964, 16842973, 16843039, 2130968911, 2130969000, 2130969047, 2130969049, 2130969051, 2130969052,
        2130969053, 2130969054, 2130969057, 2130969058, 2130969059, 2130969060, 2130969061, 2130969062, 2130969063,
        2130969067, 2130969070, 2130969250, 2130969368, 2130969371
    };

    public static int[] attrSet90 = {
        2130968766, 2130969457
    };

    public static int[] attrSet91 = {
        2130968888, 2130968889, 2130968890, 2130969160, 2130969239, 2130969247, 2130969271, 2130969279, 2130969289,
        2130969530, 2130969531, 2130969532
    };

    public static int[] attrSet92 = {
        16843126, 16843465, 2130969291
    };

    public static int[] attrSet93 = {
        2130969405
    };

    /**
     * Five entries; 2130969127 and 2130969566 also appear in attrSet35.
     */
    public static int[] attrSet94 = {
        16842972, 16843551, 2130969127, 2130969266, 2130969566
    };

    public static int[] attrSet95 = {
        2130969234
    };

    public static int[] attrSet96 = {
        2130969253, 2130969563
    };

    public static int[] attrSet97 = {
        2130969293, 2130969299
    };

    public static int[] attrSet98 = {
        16842948, 16842987, 16842993, 2130968951, 2130968952, 2130968953, 2130968954, 2130968955, 2130969086,
        2130969347, 2130969392, 2130969398
    };

    /**
     * attrSet99 and attrSet100 each hold one entry, so only position 0 is valid in either.
     */
    public static int[] attrSet99 = {
        2130969044
    };

    public static int[] attrSet100 = {
        2130968674
    };

    public static int[] attrSet101 = {
        16842970, 16843039, 16843296, 16843364, 2130968774, 2130968814, 2130968875, 2130968995, 2130969026,
        2130969083, 2130969333, 2130969334, 2130969360, 2130969361, 2130969417, 2130969425, 2130969567
    };

    public static int[] attrSet102 = {
        2130968840, 2130968841, 2130968842, 2130968843, 2130968844, 2130968846, 2130968847, 2130968848, 2130968849,
        2130968850
    };

    public static int[] attrSet103 = {
        2130968829, 2130968830, 2130968831, 2130968832, 2130968833, 2130968834, 2130968835, 2130969368, 2130969371,
        2130969414, 2130969415
    };

    /**
     * Twenty-two entries: five low-range values, then seventeen high-range ones.
     */
    public static int[] attrSet104 = {
        16842766, 16842788, 16843078, 16843486, 16843487, 2130968998, 2130968999, 2130969075, 2130969076, 2130969494,
        2130969495, 2130969496, 2130969497, 2130969498, 2130969502, 2130969503, 2130969504, 2130969508, 2130969534,
        2130969535, 2130969536, 2130969538
    };

    public static int[] attrSet105 = {
        2130969389, 2130969390, 2130969391
    };

    public static int[] attrSet106 = {
        16843039, 2130968609, 2130968625, 2130968646, 2130968649, 2130968650, 2130968911, 2130969240
    };

    public static int[] attrSet107 = {
        16842930, 16843126, 16843131, 16843362, 2130969324
    };

    public static int[] attrSet108 = {
        16842960, 2130968820
    };

    /**
     * Same contents as attrSet8, but a separate array object.
     */
    public static int[] attrSet109 = {
        16843036, 16843156, 16843157, 16843158, 16843532, 16843533
    };

    /**
     * Single entry, matching the first value of attrSet10.
     */
    public static int[] attrSet110 = {
        16843161
    };

    public static int[] attrSet111 = {
        2130968876
    };

    public static int[] attrSet112 = {
        16843044, 16843045, 16843074, 2130969381, 2130969396, 2130969426, 2130969427, 2130969429, 2130969499,
        2130969500, 2130969501, 2130969533, 2130969540, 2130969541
    };

    /**
     * Single entry, equal to the last value of attrSet73 and attrSet74.
     */
    public static int[] attrSet113 = {
        2130969561
    };

    public static int[] attrSet114 = {
        16842754, 16842994, 16843087
    };

    /**
     * Twenty-six entries, positions 0 to 25. The values run consecutively from 2130969430 to
     * 2130969452, skip 2130969453, and end with 2130969454 to 2130969456, so from position 23 on,
     * position and value offset no longer line up.
     */
    public static int[] attrSet115 = {
        2130969430, 2130969431, 2130969432, 2130969433, 2130969434, 2130969435, 2130969436, 2130969437, 2130969438,
        2130969439, 2130969440, 2130969441, 2130969442, 2130969443, 2130969444, 2130969445, 2130969446, 2130969447,
        2130969448, 2130969449, 2130969450, 2130969451, 2130969452, 2130969454, 2130969455, 2130969456
    };

    /**
     * Nineteen entries: fifteen low-range values, followed by the same four high-range values that
     * end attrSet17.
     */
    public static int[] attrSet116 = {
        16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107, 16843108, 16843692,
        16843958, 16843959, 16844144, 16844165, 2130968978, 2130968987, 2130969461, 2130969489
    };

    public static int[] attrSet117 = {
        2130969487
    };

    /**
     * A long array that starts with three low-range values and contains the attrSet75 pair near
     * its end.
     */
    public static int[] attrSet118 = {
        16842766, 16842906, 16843088, 2130968685, 2130968686, 2130968687, 2130968688, 2130968689, 2130968690,
        2130968691, 2130968692, 2130968693, 2130968694, 2130968695, 2130968851, 2130968852, 2130968853, 2130968854,
        2130968855, 2130968856, 2130968915, 2130968916, 2130968917, 2130968918, 2130968919, 2130968920, 2130968925,
        2130968926, 2130968927, 2130968928, 2130968929, 2130968930, 2130968931, 2130968934, 2130969002, 2130969003,
        2130969004, 2130969005, 2130969010, 2130969011, 2130969012, 2130969013, 2130969303, 2130969304, 2130969305,
        2130969306, 2130969307, 2130969318, 2130969319, 2130969320, 2130969326, 2130969327, 2130969328, 2130969368,
        2130969371, 2130969400, 2130969401, 2130969402, 2130969403, 2130969404, 2130969422, 2130969423, 2130969424
    };

    public static int[] attrSet119 = {
        16842804, 2130968921, 2130968922
    };

    /**
     * Thirty entries, positions 0 to 29, including 2130968823 to 2130968828 shared with attrSet1.
     */
    public static int[] attrSet120 = {
        16842927, 16843072, 2130968704, 2130968782, 2130968783, 2130968823, 2130968824, 2130968825, 2130968826,
        2130968827, 2130968828, 2130969180, 2130969181, 2130969241, 2130969250, 2130969273, 2130969274, 2130969324,
        2130969418, 2130969419, 2130969420, 2130969511, 2130969513, 2130969514, 2130969515, 2130969516, 2130969517,
        2130969518, 2130969519, 2130969520
    };

    public static int[] attrSet121 = {
        16842804, 16842965, 16842998, 16843071, 16843072, 16843087, 2130968649
    };

    /**
     * Eleven low-range entries, equal to positions 1 through 11 of attrSet55. Reading the same
     * position in both arrays therefore gives values one slot apart.
     */
    public static int[] attrSet122 = {
        16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840
    };

    public static int[] attrSet123 = {
        16842960, 2130968639, 2130968816, 2130968817, 2130968907, 2130969085, 2130969264, 2130969308, 2130969399,
        2130969542, 2130969544
    };

    public static int[] attrSet124 = {
        2130968820, 2130969343, 2130969344, 2130969345, 2130969346
    };

    /**
     * Five entries, with two low-range values before three high-range ones.
     */
    public static int[] attrSet125 = {
        16842752, 16842970, 2130969295, 2130969298, 2130969491
    };

    public static int[] attrSet126 = {
        16842964, 2130968649, 2130968650
    };

    /**
     * Single entry, so only position 0 is valid.
     */
    public static int[] attrSet127 = {
        16842948
    };

    /**
     * Three low-range entries in ascending order, positions 0 to 2.
     */
    public static int[] attrSet128 = {
        16842960, 16842994, 16842995
    };

}
