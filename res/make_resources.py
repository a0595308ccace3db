#!/usr/bin/env python3
"""Writes the game's resource files into src/main/resources from the readable definitions below.

Run from the project's root: python3 res/make_resources.py
All numbers are big-endian, as the game reads them with DataInputStream. The art is a set of
placeholders (one flat box of one colour per image and per vector sprite) and every sound is a
MIDI clip of one note.
"""
import os
import struct

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")


def shorts(values):
    return b"".join(struct.pack(">h", v) for v in values)


def ints(values):
    return b"".join(struct.pack(">i", v) for v in values)


def utf(text):
    data = text.encode("utf-8")
    return struct.pack(">H", len(data)) + data


# ---------------------------------------------------------------------------------------------
# Texts ("l"): 207 strings read with readUTF from offset C[0] = 0. "%1".."%3" are filled in by
# the game; "\x19" + "1:" places the animated rider inside a moves page.
MOVES = [
    ("Push", "Tap toward the way you face to push off and gain speed."),
    ("Brake", "Tap away from the way you face to slow down; at rest you turn around."),
    ("Jump", "Press up while riding to jump."),
    ("Kickflip", "Press down in the air to flip the board. Land after it ends or you bail."),
    ("Grab", "Press up in the air to grab the board. Grabs raise the multiplier."),
    ("Manual", "Press down on the ground to ride on two wheels; points add up while it lasts."),
    ("Combo", "Tricks close to each other make a combo; it ends two seconds after the last one."),
    ("Bail", "Landing in the middle of a trick is a bail: the combo is lost."),
    ("Meter", "Trick points fill the meter at the top right."),
    ("Markers", "Ride through the markers in order in a race against the ghost."),
    ("Items", "Collect all the items before the time runs out."),
    ("Goal", "Reach the flag to end the stage."),
    ("Ghost", "The ghost shows the run you have to beat."),
    ("Time", "The clock at the top left counts the time of the stage."),
    ("Score", "The score is shown at the top right."),
    ("Pause", "Tap the corner icon to pause the game."),
    ("Party", "In a party everyone rides the same stage in turn."),
    ("Ranking", "Party points come from the time and the score ranks."),
    ("Records", "The best time and score of every stage are kept."),
    ("Levels", "Complete stages to open new levels."),
]
LEVELS = ["Park", "Harbour", "Market", "Bridge", "Quarry", "Forest",
          "Dunes", "Canyon", "Glacier", "Factory", "Rooftops", "Summit"]
T = {
    0: "Select", 1: "Sound", 2: "Yes", 3: "No", 4: "%1?", 5: "Select", 6: "Back", 7: "Change", 8: "Exit",
    9: "Resume", 10: "On", 11: "Off", 12: "Main menu", 13: "Options", 14: "Paused", 15: "About",
    16: "Help", 17: "Volume", 18: "Enable sound", 19: "Loading", 20: "Vibration",
    21: "Reset progress", 22: "Quit", 23: "More games", 24: "Single player", 25: "Party",
    26: "Players", 27: "Retry", 28: "More", 29: "OK", 30: "Give up", 31: "Start", 32: "Cancel",
    33: "Records", 34: "Your name", 35: "Player", 36: "Player %1",
    85: "Best scores", 86: "Restart", 87: "How to play", 88: "Party rules", 89: "Best times",
    90: "Reset records", 91: "Moves", 92: "Extra stage", 93: "First stage", 94: "Second stage",
    95: "Final stage", 96: "Choose a level", 97: "Choose a stage",
    122: "Race the ghost", 123: "Collect them all", 124: "Beat the clock", 125: "Challenge",
    126: "Lesson 1", 127: "Lesson 2", 128: "Stage", 129: "Stage", 130: "Stage", 131: "Stage",
    132: "Rider 1", 133: "Rider 2", 134: "Steady and careful.", 135: "Fast and bold.",
    136: "Choose your rider", 137: "Watch ending", 138: "%1 more stages needed",
    139: "Ending: clear all levels", 140: "Skip",
    141: "A riding game for one to eight players.\n\nRide, jump and do tricks through twelve "
         "levels. Each level has its stages: race the ghost, collect the items, beat the clock, "
         "take on a challenge, or learn the moves in a lesson. Complete stages to open new "
         "levels, and clear them all to see the ending.\n\nYour best times and scores are "
         "kept in the records.",
    142: "Left and right: push toward the way you face, brake away from it.\n"
         "Up: jump. Down: ride a manual.\n"
         "In the air, up grabs the board and down flips it.\n"
         "Land after a trick ends, or you bail and lose the combo.\n"
         "Tricks close to each other make a combo; its points fill the meter.\n"
         "Tap above, below or beside the rider to steer with the pointer.\n"
         "Tap the corner icon to pause.",
    143: "Version 1.0",
    144: "Everyone rides the same stage in turn. Points come from the time and the score ranks.",
    145: "Ranking", 146: "%1 pts", 151: "Play", 153: "Players: %1",
    163: "Well done! Every level is cleared.", 164: "The end", 165: "Unlocked",
    166: "%1 is now open.", 167: "%1's turn. %2", 168: "%1: %2 points, %3",
    169: "%1: did not finish",
    170: "Nice jump! In the air press down to flip.",
    171: "A manual: keep riding on two wheels for points.",
    172: "Lesson 1: ride to the flag.", 173: "Take the marker on the way.",
    174: "Press up to jump. Off you go!", 175: "Lesson complete!",
    176: "Lesson 2: tricks.", 177: "Take the marker and reach the flag.",
    178: "Jump and press down in the air to flip.", 179: "Lesson complete!",
    180: "You know the basics now.", 181: "Not this time",
    182: "Cleared", 183: "New record", 184: "Time up",
    185: "Ride through the markers in order and beat the ghost to the flag.",
    186: "Collect all five items before the time runs out.",
    187: "Reach the flag before the clock runs out. Points needed: %1",
    188: "Take the item behind you and reach the flag.",
    189: "Do a kickflip, take the item behind you and reach the flag.",
    190: "Push, brake and grab, take the item behind you and reach the flag.",
    191: "Take the item behind you and reach the flag.",
    192: "Score 2000 points before the flag.", 193: "Score 3200 points before the flag.",
    194: "Score 5000 points before the flag.",
    195: "%1\nTime: %2\nScore: %3", 196: "Time limit: %1", 197: "Target time: %1",
    198: "Target: %1", 199: "New record! Enter your name.", 200: "Best score",
    201: "Best time", 202: "Best score and time", 203: "No kickflip.",
    204: "Push, brake and grab first.", 205: "Ride and land first.", 206: "Not enough points.",
}
for page, (name, text) in enumerate(MOVES):
    T[37 + page] = name
    T[57 + page] = "\x191:\n" + text
for n, name in enumerate(["Ann", "Ben", "Cal", "Dee", "Eve", "Fox", "Gus", "Hal"]):
    T[77 + n] = name
for n, name in enumerate(LEVELS):
    T[98 + n] = name
    T[110 + n] = "%s: a short course with a flat run and a flag." % name
TEXTS = [T.get(i, "-") for i in range(207)]

# ---------------------------------------------------------------------------------------------
# Short table S (630 shorts of "i").
S = [0] * 630

# Keys, stored as key code + 10 (up -1, down -2, left -3, right -4, fire -5, left soft -6,
# right soft -7, digits '2' '4' '5' '6' '8'). Codes the game itself sends: 57 a touch, 68/69 the
# up/down arrows, 70/71 the left/right arrows, 72/73 the left/right soft key areas.
UP, DOWN, LEFT, RIGHT, FIRE, LSOFT, RSOFT = 9, 8, 7, 6, 5, 4, 3
K2, K4, K5, K6, K8 = 60, 62, 63, 64, 66
KEYS = {
    0: [UP, K2, UP, UP, UP],                               # in play: up
    5: [DOWN, K8, DOWN, DOWN, DOWN],                       # in play: down
    10: [LEFT, K4, LEFT, LEFT, LEFT],                      # in play: left
    15: [RIGHT, K6, RIGHT, RIGHT, RIGHT],                  # in play: right
    20: [FIRE, K5, LSOFT, 72, FIRE, FIRE, FIRE],           # in play: next page / close
    27: [RSOFT] * 6,                                       # not read
    33: [UP, K2, 68, UP],                                  # menu up
    37: [DOWN, K8, 69, DOWN],                              # menu down
    41: [FIRE, K5, LSOFT, 72, FIRE, FIRE, FIRE, FIRE],     # select; S[41] is the one the game sends
    49: [73, RSOFT],                                       # back; S[49] is sent for the pause icon
    51: [FIRE, K5, LSOFT, RSOFT, 57, 72, 73, FIRE],        # skip the intro
    59: [RIGHT, K6, 71, RIGHT],                            # menu right
    63: [LEFT, K4, 70, LEFT],                              # menu left
    67: [RSOFT, RSOFT],                                    # not read
}
for start, codes in KEYS.items():
    S[start:start + len(codes)] = codes

# Text groups 0..4 (S[69..73]): a text whose presence means the texts are loaded.
S[69:74] = [0, 0, 0, 0, 0]

# Images: sheet s fills slots S[74+s] .. S[75+s]-1 and image id i lives in slot S[84+i]. Every
# image is in sheet 0, which is loaded first; sheets 1..8 are empty.
IMAGE_COUNT = 298
S[74] = 0
for s in range(1, 10):
    S[74 + s] = IMAGE_COUNT + 1
for i in range(IMAGE_COUNT):
    S[84 + i] = i

# Sounds: 19 sounds in 7 banks: 0..3, 4..5 (intro), 6 (menu), then three per theme. There are 15
# cache slots: sounds 15..18 share slots 0..3 with bank 0, whose sounds no code plays, so every
# sound that is played keeps its own clip.
BANK_FIRST = [0, 4, 6, 7, 10, 13, 16]
BANK_COUNT = [4, 2, 1, 3, 3, 3, 3]
S[382:389] = BANK_COUNT
S[389:396] = BANK_FIRST
for j in range(19):
    S[396 + j] = j if j < 15 else j - 15

# Bank sizes of b0, b1, b2.
BANK_SIZES = [3824, 12310, 18250]
S[415:418] = BANK_SIZES

# Menus: a block {type, title text, item count, items...} (type 0), {1, title, 1, text} (text
# page; menu 5 pages it and closes on select) or {2, -1, 0} (a screen the code draws: 6 rider and level map, 7 party, 12 moves,
# 13 ranking, 14 best scores, 15 best times).
BLOCKS = [
    ("main", [0, 12, 8, 16, 17, 19, 2, 4, 3, 5, -1]),  # item 15 goes in after item 3
    ("options", [0, 13, 5, 27, 6, 8, 9, 26]),
    ("pause", [0, 14, 6, 10, 21, 18, 11, 2, 5]),
    ("about", [1, 15, 1, 141]),
    ("help", [0, 16, 3, 22, 23, 24]),
    ("howto", [1, 87, 1, 142]),
    ("records", [0, 33, 4, 20, 25, 28, 29]),
    ("party", [1, 88, 1, 144]),
    ("screen", [2, -1, 0]),
]
MENU_BLOCK = ["main", "options", "pause", "about", "help", "howto", "screen", "screen", "about",
              "records", "party", "about", "screen", "screen", "screen", "screen", "about"]
position = {}
offset = 0
for name, block in BLOCKS:
    position[name] = offset
    S[418 + offset:418 + offset + len(block)] = block
    offset += len(block)
assert offset <= 75
S[493:510] = [position[b] for b in MENU_BLOCK]

# Items {kind, param, state, text}. Kinds: 1 open menu param, 2/3 actions (param 1 asks first),
# 4 on/off option param, 5 volume slider. State 0 shown, 2 hidden.
ITEMS = {
    0: [0, 0, 2, 1], 1: [3, 0, 2, 151], 2: [1, 1, 0, 13], 3: [1, 3, 0, 15], 4: [1, 4, 0, 16],
    5: [2, 1, 0, 8], 6: [5, 0, 0, 17], 7: [2, 1, 2, 18], 8: [4, 1, 0, 20], 9: [3, 1, 0, 21],
    10: [3, 0, 0, 9], 11: [3, 1, 0, 22], 12: [2, 0, 2, 6], 13: [2, 0, 2, 2], 14: [2, 0, 2, 3],
    15: [2, 0, 0, 23], 16: [1, 6, 0, 24], 17: [1, 7, 0, 25], 18: [3, 1, 0, 30], 19: [1, 9, 0, 33],
    20: [1, 14, 0, 85], 21: [3, 1, 0, 86], 22: [1, 5, 0, 87], 23: [1, 12, 0, 91],
    24: [1, 10, 0, 88], 25: [1, 15, 0, 89], 26: [3, 1, 0, 90], 27: [4, 0, 0, 1],
    28: [3, 0, 2, 137], 29: [0, 0, 0, 139],
}
for i in range(30):
    S[510 + 4 * i:514 + 4 * i] = ITEMS[i]

# ---------------------------------------------------------------------------------------------
# Map chunk (b2 @0): width, height, (run - 1, tile) pairs row by row, then for goal types 0..5
# {start x, y; goal x, y or -2; coach x, y or -2; path cells x, y ...; -1}.
# Tiles: 0 air, 1 solid ground, 63 a resting object (the birds the ending sends off).
MAP_W, MAP_H = 64, 8


def tile(x, y):
    if y >= 5 or x in (0, MAP_W - 1):
        return 1
    if y == 4 and x in (56, 58, 60):
        return 63
    return 0


def run_length(cells):
    out = []
    run, last = 0, cells[0]
    for cell in cells[1:]:
        if cell == last:
            run += 1
        else:
            out += [run, last]
            run, last = 0, cell
    return out + [run, last]


GOAL_BLOCKS = [
    [4, 4, 40, 4, 6, 4, 10, 4, 16, 4, 22, 4, 28, 4, 34, 4, -1],  # 0: five markers in order
    [4, 4, -2, -2, 8, 4, 12, 4, 16, 4, 20, 4, 24, 4, -1],        # 1: five items, no flag
    [4, 4, 30, 4, -2, -1],                                       # 2: the flag
    [4, 4, 30, 4, -2, 1, 4, -1],                                 # 3: one item behind the start
    [4, 4, 20, 4, 8, 4, 14, 4, -1],                              # 4: lesson: coach, marker, flag
    [4, 4, 20, 4, 8, 4, 14, 4, -1],                              # 5: the same
]
MAP = [MAP_W, MAP_H] + run_length([tile(x, y) for y in range(MAP_H) for x in range(MAP_W)])
MAP += sum(GOAL_BLOCKS, [])

# Ghost track of level 1 (b2, after the map): the rider's start state in beginRecording order
# (28 ints), facing and hanging bytes, the ghost's time (at the flag), then runs {length, input bits}.
GHOST_START = [0, 0, 0, 0, 4096, 5120, 0, -1536, 0, 0, 0, 0, 8800, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
               65536, 65536, 0, 0, 0]
GHOST_TIME = 14000
# A push (right + toward the facing side) every 15 steps of 30 ms, until it has passed the flag.
GHOST = ints(GHOST_START) + bytes([1, 0]) + ints([GHOST_TIME]) + struct.pack(">ibib", 1, 0x14, 14, 0) * 32

# ---------------------------------------------------------------------------------------------
# Sounds ("s"): sound j is a type 1 (MIDI) clip of one note, pitch 60 + j, for SOUND_MS.
SOUND_MS = 500


def midi_clip(note):
    # format 0, one track, 96 ticks a quarter note at the default 500000 us: 96 ticks = 500 ms
    ticks = SOUND_MS * 96 // 500
    track = bytes([0, 0x90, note, 100, ticks, 0x80, note, 0, 0, 0xFF, 0x2F, 0])
    return b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(track)) + track


CLIPS = [midi_clip(60 + j) for j in range(19)]

# Int table C (175 ints): text offset, sound offsets in "s", lengths in ms and lengths in bytes,
# data chunks {bank, byte offset, byte length}: chunk 0 the map, chunk 1 the ghost.
C = [0] * 175
C[4:23] = [sum(len(c) for c in CLIPS[:j]) for j in range(19)]
C[23:42] = [SOUND_MS] * 19
C[42:61] = [len(c) for c in CLIPS]
MAP_BYTES = shorts(MAP)
C[61:64] = [2, 0, len(MAP_BYTES)]
C[64:67] = [2, len(MAP_BYTES), len(GHOST)]

HEADER = bytes([1] * 19)  # every sound is MIDI


def resource_i():
    data = HEADER + shorts(S) + ints(C)
    assert len(data) == 1979
    return data


# ---------------------------------------------------------------------------------------------
# Palettes ("p"): one palette, entry 0 transparent, then RGB565 colours.
WHITE, GREY, RED, GREEN, BLUE, YELLOW, DARK = range(1, 8)
PALETTE = [0, 0xFFFF, 0x8410, 0xF800, 0x07E0, 0x001F, 0xFFE0, 0x2104]


def resource_p():
    return bytes([1, len(PALETTE)]) + shorts([c - 0x10000 if c > 0x7FFF else c for c in PALETTE[1:]])


# Raster images ("g0"): one record per image id: a flat box of one palette colour, sized for
# where the game draws it.
IMAGE_SIZES = [
    (range(0, 2), 64, 32, GREEN),      # far and hill layers
    (range(123, 127), 40, 40, YELLOW),  # path markers (inline image 16 is 24 smaller)
    (range(128, 137, 2), 12, 12, YELLOW),  # sub-stage medals: lit (sub-stage complete)
    (range(127, 137, 2), 12, 12, GREY),  # and unlit
    (range(137, 144), 24, 24, WHITE),   # intro pieces
    (range(144, 148), 32, 48, BLUE),    # rider portraits
    (range(148, 149), 7, 9, WHITE),     # row arrow
    (range(149, 162), 40, 30, GREY),    # level thumbnails
    (range(168, 169), 12, 12, RED),     # arrow to the next target
    (range(169, 170), 32, 32, BLUE),    # coach portrait
    (range(177, 178), 16, 32, RED),     # goal flag
    (range(179, 180), 9, 9, YELLOW),    # path slots: taken
    (range(178, 179), 9, 9, GREY),      # and still to take
    (range(180, 198), 7, 10, WHITE),    # digit font
    (range(198, 199), 12, 12, WHITE),   # pause icon
    (range(199, 209), 21, 21, GREEN),   # outfit icons
]


def image(i):
    for ids, w, h, colour in IMAGE_SIZES:
        if i in ids:
            return w, h, colour
    return 8, 8, GREY


def resource_g0():
    out = b""
    for i in range(IMAGE_COUNT):
        w, h, colour = image(i)
        out += struct.pack(">HHB", w, h, 0) + bytes([colour]) * (w * h)
        # the last record has one mirrored copy, so a transform scan always meets the end marker
        out += b"\x01\x04" if i == IMAGE_COUNT - 1 else b"\x00"
    return out


# ---------------------------------------------------------------------------------------------
# b0: 20 moves pages {list start, list length, text id}, then 463 rectangles {l, t, r, b}.
def resource_b0():
    data = shorts(sum([[0, 1, 57 + page] for page in range(20)], []))
    data += shorts([0, 0, 16, 48] * 463)
    assert len(data) == BANK_SIZES[0]
    return data


# b1: the action table (169 records of 14 ints), the list table, the physics tables, colours.
START, IDLE, BAIL, FALLEN = 0, 5, 10, 11
# The moves sit at the ids whose entry the challenges check (eventFlags) or the lessons hint at.
JUMP, MANUAL, KICKFLIP, GRAB, PUSH, BRAKE, RIDE, AIR = 40, 82, 48, 62, 67, 69, 123, 125
NONE = -1
POSE = 28   # a pose with no special set-up
LIST = 228  # animation list (one frame)
LOOP = 3    # looping animation type
TR_RIDE, TR_AIR, TR_TRICK = 2100, 2111, 2118  # transition lists, after the last record used


def rec(duration, timeout, kind, amount, value, flags, fallback, transitions, trick, points):
    return [duration, timeout, kind, amount, value, 0, LIST, LOOP, flags, POSE, fallback,
            transitions, trick, points]


# Motion kinds: 22 none, 7 drag (amount/1024 of the speed kept), 9 kick (amount toward the
# facing side), 4 jump (value = height), 6 stop. Flag 2 lifts off the ground. Trick types:
# 1 scored when left, 3 also raises the multiplier, 2 scored every step, 0 bail.
ACTIONS = {
    START: rec(0, AIR, 22, 0, 0, 0, NONE, NONE, NONE, 0),
    RIDE: rec(0, NONE, 7, 1014, 0, 0, NONE, TR_RIDE, NONE, 0),
    PUSH: rec(240, RIDE, 9, 900, 0, 0, RIDE, NONE, NONE, 0),
    BRAKE: rec(240, RIDE, 9, -700, 0, 0, RIDE, NONE, NONE, 0),
    JUMP: rec(90, AIR, 4, 0, 1536, 2, AIR, NONE, NONE, 0),
    IDLE: rec(30, NONE, 6, 0, 0, 0, NONE, NONE, NONE, 0),
    AIR: rec(0, NONE, 22, 0, 0, 0, NONE, TR_AIR, NONE, 0),
    KICKFLIP: rec(450, AIR, 22, 0, 0, 0, NONE, TR_TRICK, 1, 100),
    GRAB: rec(600, AIR, 22, 0, 0, 0, NONE, TR_TRICK, 3, 50),
    MANUAL: rec(600, RIDE, 7, 1014, 0, 0, RIDE, NONE, 2, 10),
    BAIL: rec(600, RIDE, 6, 0, 0, 0, NONE, NONE, 0, 0),
    FALLEN: rec(0, AIR, 22, 0, 0, 0, NONE, NONE, NONE, 0),
}
# {count, (condition, target) ...}: 1 on the ground, 6 a tap away from the facing side, 7 a tap
# toward it, 8 up, 9 down, 79 falling.
TRANSITIONS = {
    TR_RIDE: [5, 7, PUSH, 6, BRAKE, 8, JUMP, 9, MANUAL, 79, AIR],
    TR_AIR: [3, 1, RIDE, 9, KICKFLIP, 8, GRAB],
    TR_TRICK: [1, 1, BAIL],
}
SPEED_DAMPING = [1024, 1024, 960, 896, 832, 768, 640, 512, 384, 256, 128, 64]
TILE_SHAPE_INDEX = [0, 2] + [0] * 62          # tile 1 is the solid class
SHAPE_DATA = [0] * 242                         # 11 surfaces x 11 (flags, next) pairs
SHAPE_DATA[22 + 2] = 1 | 2 | 4 | 8             # floor of the solid class: flags, then next 8
SHAPE_DATA[22 + 3] = 8
SURFACE_SLOPES = [0] * 18
SURFACE_MATERIALS = [0] * 18
MATERIAL_FRICTION = [256] * 4
MATERIAL_SPEED_LIMITS = [1024] * 8             # never 0: the speed step divides by it
TILE_FLAGS = [1] * 27
TILE_FLAGS[1] = (1 << 1) | (1 << 8) | (1 << 9) | (1 << 17)
THEME_COLOURS = [0x3A7A3A, 0x9CC8F0, 0x3050A0, 0] * 4   # ground, horizon, sky top, far image


def resource_b1():
    table = [0] * 2366
    for action in range(169):
        table[action * 14:action * 14 + 14] = ACTIONS.get(action, ACTIONS[IDLE])
    for at, values in TRANSITIONS.items():
        table[at:at + len(values)] = values
    data = ints(table) + shorts([1] * 605)
    data += ints(SPEED_DAMPING + TILE_SHAPE_INDEX + SHAPE_DATA + SURFACE_SLOPES
                 + SURFACE_MATERIALS + MATERIAL_FRICTION + MATERIAL_SPEED_LIMITS + TILE_FLAGS)
    assert len(data) == 12246
    data += ints(THEME_COLOURS)
    assert len(data) == BANK_SIZES[1]
    return data


# b2: the map and ghost chunks, then the level table (12 levels x 28 ints) at 16906:
# [1] map chunk, [2] sub-stages, [3] goal type of each sub-stage (4 bits each), [4] time limit
# of goal type 2, [5] party time of goal type 0, [6] ghost chunk or -1, [7] ghost delay,
# [8] completed sub-stages needed to open it, [9..11] background bank, length and sprite,
# [12] ghost outfit, then per sub-stage {target, default best time, default best score}.
def level(n):
    if n == 0:
        types = [4, 5, 0, 1, 2]
    elif n in (2, 3, 5, 6, 8, 10, 11):
        types = [3, 0, 1, 2]
    else:
        types = [0, 1, 2]
    row = [0] * 28
    row[2] = len(types)
    row[3] = sum(t << 4 * s for s, t in enumerate(types))
    row[4] = row[5] = 300000
    row[6] = 1 if n == 0 else -1
    row[8] = 2 * n
    row[9:12] = [2, 14, 2 << 11]
    for s, t in enumerate(types):
        row[13 + 3 * s] = 300000 if t in (0, 1) else 0
        row[14 + 3 * s] = 600000
    return row


def resource_b2():
    data = MAP_BYTES + GHOST
    data += bytes(16906 - len(data))
    data += ints(sum([level(n) for n in range(12)], []))
    assert len(data) == BANK_SIZES[2]
    return data


# Vector sprite banks ("k"): [0] count, [1+k] offset of sprite k, then the records {frames,
# anchor x, anchor y, width, height, commands..., 0}; command 5 = a filled box {x, y, colour565,
# width, height}.
def box(width, height, colour, anchor_x=0, anchor_y=0):
    return [1, anchor_x, anchor_y, width, height, 5, 0, 0, colour, width, height, 0]


def sprite_bank(count, first, rest=None):
    # sprite 0 is the first record, every other sprite the second one
    table = [count, count + 1] + [count + 1 + len(first)] * (count - 1)
    return shorts(table + first + (rest or first))


RIDER = box(16, 48, 0x001F, 8, 48)
SMALL = box(16, 16, 0x07E0)
GROUND = [1, 0, 0, MAP_W * 32, MAP_H * 32, 5, 0, 160, 0x8410 - 0x10000, MAP_W * 32, 96, 0]


def main():
    os.makedirs(OUT, exist_ok=True)
    files = {
        "i": resource_i(),
        "l": b"".join(utf(t) for t in TEXTS),
        "p": resource_p(),
        "g0": resource_g0(),
        "s": b"".join(CLIPS),
        "b0": resource_b0(),
        "b1": resource_b1(),
        "b2": resource_b2(),
        "k0": sprite_bank(1493, RIDER, SMALL),
        "k1": sprite_bank(1493, SMALL),
        "k2": sprite_bank(1, GROUND),
    }
    for s in range(1, 9):
        files["g%d" % s] = b""
    for k in range(3, 14):
        files["k%d" % k] = sprite_bank(1, SMALL)
    for name, data in files.items():
        with open(os.path.join(OUT, name), "wb") as f:
            f.write(data)


if __name__ == "__main__":
    main()
