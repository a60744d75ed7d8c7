#!/usr/bin/env python3
"""Writes the game's binary data into src/main/resources: the three tables, the packs with their
scripts and maps, the unit animations, and placeholder images and MIDI files (plain colours,
silence). Run from the project root: python3 tools/make_data.py"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def write(path, data):
    path = os.path.join(OUT, path.lstrip('/'))
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)


def utf(text):
    raw = text.encode('utf-8')
    return struct.pack('>H', len(raw)) + raw


def shorts(*values):
    return b''.join(struct.pack('>h', v) for v in values)


def png(width, height, colours):
    """colours: one RGB per horizontal band of equal width (a strip of frames)."""
    band = width // len(colours)
    rows = b''
    for _ in range(height):
        rows += b'\0' + b''.join(bytes(colours[min(x // band, len(colours) - 1)]) for x in range(width))

    def chunk(kind, body):
        return struct.pack('>I', len(body)) + kind + body + struct.pack('>I', zlib.crc32(kind + body) & 0xffffffff)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows)) + chunk(b'IEND', b''))


SILENT_MIDI = (b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96)
               + b'MTrk' + struct.pack('>I', 4) + b'\x00\xff\x2f\x00')


def script(lines):
    """A script: one writeUTF line each, the first char the opcode."""
    out = b''
    for line in lines:
        if isinstance(line, tuple):
            line = chr(line[0]) + line[1]
        out += utf(line)
    return out


def pack(entries):
    out = struct.pack('>i', len(entries))
    for name, data in entries:
        out += utf(name) + struct.pack('>i', len(data)) + data
    return out


def tile_map(columns, rows, walls, paths=()):
    """Tile 0 grass, 1 wall, 2 path; cells on the border and in walls are not walkable."""
    tiles = bytearray(columns * rows)
    for r in range(rows):
        for c in range(columns):
            if r in (0, rows - 1) or c in (0, columns - 1) or (c, r) in walls:
                tiles[r * columns + c] = 1
            elif (c, r) in paths:
                tiles[r * columns + c] = 2
    walk = bytes(0 if t == 1 else 1 for t in tiles)
    return utf('/tiles.png') + shorts(16, 16, columns, rows) + bytes(tiles) + walk


def ushorts(*values):
    return b''.join(struct.pack('<H', v & 0xffff) for v in values)


def table(rows):
    out = ushorts(len(rows))
    for row in rows:
        out += ushorts(len(row), *row)
    return out


def bytestr(text):
    raw = text.encode('utf-8')
    return ushorts(len(raw)) + raw


def animation(name, colour):
    """Modules 0..5 (down, up, left, right, attack, hurt) of two frames; one 16x24 region."""
    modules = [[0, 0, 0, 0, 0, 1] for _ in range(6)]
    write('/animation/%s.dat' % name, bytestr('unit.prt') + bytestr('%s.rgn' % name) + table(modules))
    write('/animation/%s.rgn' % name, bytestr('%s.png' % name) + table([[24, 16, 0, 0]]))
    write('/animation/%s.png' % name, png(16, 24, [colour]))


# Units: name, level, hp, mp, attack, defense, speed, exp, gold, animation
UNITS = [
    ('至尊宝', 1, 120, 40, 20, 8, 10, 0, 0, 'hero0'),
    ('紫霞', 1, 90, 60, 16, 6, 12, 0, 0, 'hero1'),
    ('猪八戒', 1, 150, 20, 18, 10, 6, 0, 0, 'hero2'),
    ('沙僧', 1, 130, 30, 17, 9, 8, 0, 0, 'hero3'),
    ('孙悟空', 1, 140, 50, 24, 9, 14, 0, 0, 'hero4'),
    ('村长', 1, 0, 0, 0, 0, 0, 0, 0, 'npc'),
    ('路人', 1, 0, 0, 0, 0, 0, 0, 0, 'npc'),
    ('小妖', 1, 30, 0, 12, 2, 5, 30, 20, 'enemy'),
    ('蜘蛛精', 2, 45, 0, 15, 3, 6, 40, 30, 'enemy'),
    ('牛魔王', 5, 80, 0, 15, 5, 8, 200, 300, 'boss'),
    ('守卫', 1, 0, 0, 0, 0, 0, 0, 0, 'npc'),
    ('铁匠', 1, 0, 0, 0, 0, 0, 0, 0, 'npc'),
]
COLOURS = {'hero0': (230, 180, 40), 'hero1': (200, 80, 200), 'hero2': (240, 150, 160), 'hero3': (60, 90, 200),
           'hero4': (240, 120, 20), 'npc': (150, 120, 80), 'enemy': (60, 160, 60), 'boss': (160, 20, 20)}


def role_table():
    out = struct.pack('>i', len(UNITS))
    for name, level, hp, mp, atk, dfn, spd, exp, gold, anim in UNITS:
        # id (the hit box's x), name, level..drop, image, anim, sound, step, hit y, w, h
        out += shorts(2) + utf(name) + shorts(level, hp, mp, atk, dfn, spd, exp, gold, 16, 24, 0)
        out += utf(anim) + utf(anim) + utf('') + shorts(4, 12, 11, 11)
    return out


def item_table():
    items = []
    # name, attack, defense, speed, hp, mp, price, level, slot, hero (9 all), upgrade (99 none), text
    items.append(('木剑', 5, 0, 0, 0, 0, 50, 1, 2, 9, 1, '普通的木剑'))
    items.append(('铁剑', 12, 0, 0, 0, 0, 200, 3, 2, 9, 99, '锻造过的铁剑'))
    items.append(('布衣', 0, 3, 0, 10, 0, 40, 1, 1, 9, 99, '粗布衣服'))
    items.append(('金甲', 0, 10, 0, 30, 0, 500, 10, 1, 9, 99, '沉重的铠甲'))
    items.append(('草帽', 0, 1, 0, 0, 5, 20, 1, 0, 9, 99, '遮阳的草帽'))
    items.append(('玉佩', 0, 0, 2, 0, 10, 80, 1, 3, 9, 99, '温润的玉佩'))
    items.append(('草鞋', 0, 0, 3, 0, 0, 20, 1, 4, 9, 99, '轻便的草鞋'))
    for i in range(7, 52):
        items.append(('装备%d' % i, 1, 1, 0, 0, 0, 10, 1, i % 5, 9, 99, '普通装备'))
    items.append(('金创药', 0, 0, 0, 50, 0, 30, 0, 0, 9, 99, '恢复50点生命'))
    items.append(('大还丹', 0, 0, 0, 150, 0, 80, 0, 0, 9, 99, '恢复150点生命'))
    items.append(('回气丹', 0, 0, 0, 0, 30, 50, 0, 0, 9, 99, '恢复30点内力'))
    for i in range(55, 79):
        items.append(('药品%d' % i, 0, 0, 0, 20, 0, 10, 0, 0, 9, 99, '恢复20点生命'))
    items.append(('书信', 0, 0, 0, 0, 0, 0, 0, 0, 9, 99, '村长的书信'))
    items.append(('钥匙', 0, 0, 0, 0, 0, 0, 0, 0, 9, 99, '生锈的钥匙'))
    items.append(('令牌', 0, 0, 0, 0, 0, 0, 0, 0, 9, 99, '山寨的令牌'))
    items.append(('玄铁', 0, 0, 0, 0, 0, 0, 0, 0, 9, 99, '锻造用的宝石'))
    out = struct.pack('>i', len(items))
    for i, (name, atk, dfn, spd, hp, mp, price, level, slot, hero, upgrade, text) in enumerate(items):
        out += shorts(i) + utf(name) + shorts(atk, dfn, 0, spd, hp, mp, price, level, slot, hero, upgrade) + utf(text)
    return out


# Skills: name, kind (0 battle, 1 heal, 2 revive), target (0 one, 1 all enemies, 2 all members), cost, value
SKILLS = [
    ('如意棒法', 0, 0, 5, 30), ('月光宝盒', 0, 1, 20, 40), ('回春术', 1, 0, 8, 60), ('大圣之怒', 0, 1, 30, 80),
    ('妙手回春', 1, 2, 10, 40), ('起死回生', 2, 0, 15, 0), ('紫青剑气', 0, 1, 12, 35), ('仙子之舞', 0, 0, 20, 70),
    ('九齿钉耙', 0, 0, 6, 35), ('天蓬之力', 0, 1, 15, 45), ('猪突猛进', 0, 0, 25, 90),
    ('降妖杖', 0, 0, 6, 32), ('流沙阵', 0, 1, 15, 40), ('卷帘之怒', 0, 0, 25, 85),
    ('火眼金睛', 0, 0, 8, 40), ('七十二变', 0, 1, 18, 55), ('筋斗云', 0, 1, 30, 100),
]


def skill_table():
    out = struct.pack('>i', len(SKILLS))
    for i, (name, kind, target, cost, value) in enumerate(SKILLS):
        out += shorts(i) + utf(name) + shorts(kind, target, cost, value, *([0] * 15))
        out += utf('%s：消耗%d内力' % (name, cost)) + utf('')
    return out


OPENING = [
    (95, '0'),
    (4, '很久很久以前，至尊宝是五岳山的山贼头目。这一天，他来到了一片林间小路……,0,false,false'),
    (29, '/1.pak'),
    (6, '/1.s'),
]

MAP1 = [
    (3, '/1.map,林间小路'),
    (0, '3,4'),
    (36, '/bgm.mid'),
    (12, '5,d,6,3,false,false,/elder.s,0,0'),
    (9, 'r1=0,1'),
    (12, '1,d,9,9,false,false,/zixia.s,0,0'),
    '11',
    (12, '10,u,3,7,false,false,/gate.s,0,0'),
    (12, '11,u,6,7,false,false,/smith.s,0,0'),
    (9, 'js=0,2'),
    (110, '6,d,14,20,0,0,2,20,10,1,0,/walker.s,6'),
    '12',
    (77, 'true,/flower.png,4,8,0,0,2'),
]

ELDER = [
    (9, 'nh=3,4'),
    (104, '村长,0,你找回了玄铁，全村人都感谢你！,0'),
    (34, '3,300,200,100'),
    (2, '0'),
    '14',
    (9, 'nh=1,1'),
    (104, '村长,0,你答应过帮我找回玄铁，快去黑风山吧！,0'),
    (11, ''),
    '11',
    (9, 'nh=2,2'),
    (104, '村长,0,年轻人，你不愿帮忙也罢。,0'),
    (11, ''),
    '12',
    (104, '村长,0,年轻人，村里最近不太平。黑风山的妖怪抢走了我们的玄铁。,0'),
    (27, '你愿意帮忙吗？,愿意,不愿意'),
    (9, 'choice=0,3'),
    (8, 'nh=1'),
    (104, '村长,0,太好了！这些兵器、金创药和银两你拿去。,0'),
    (31, '0,true'),
    (31, '1,true'),
    (31, '52,true'),
    (16, '500'),
    (66, '0,到黑风山找回村长的玄铁'),
    (11, ''),
    '13',
    (8, 'nh=2'),
    (104, '村长,0,唉……,0'),
]

ZIXIA = [
    (104, '紫霞,0,我是紫霞仙子，让我和你一起走吧！,0'),
    (95, '1'),
    (52, '1,true'),
    (78, '50'),
    (30, '0,2,true'),
    (44, ''),
]

SMITH = [
    (9, 'xuantie=0,1'),
    (104, '铁匠,0,这块玄铁送给你，拿它来锻造兵器吧。,0'),
    (31, '82,true'),
    (8, 'xuantie=1'),
    '11',
    (107, ''),
]

WALKER = [
    (104, '路人,0,嘿嘿，其实我是黑风山的小妖！,0'),
    (85, '7,-1,-1,0,林间小路,,/walker_won.s,0,0,0'),
]

WALKER_WON = [
    (25, ''),
    (40, '路人'),
    (8, 'js=1'),
]

GATE = [
    (104, '守卫,0,前面就是黑风山了，小心！,0'),
    (24, '前往黑风山'),
    (29, '/2.pak'),
    (6, '/2.s'),
]

MAP2 = [
    (3, '/2.map,黑风山'),
    (0, '3,3'),
    (36, '/bgm.mid'),
    (12, '10,d,5,5,false,false,/back.s,0,0'),
    (53, '2,7,8,1,1,2'),
    (54, 'true,10,20'),
    (9, 'nh!3,1'),
    (12, '9,l,6,3,false,false,/boss.s,0,0'),
    '11',
    # A save rebuilds the map by the lines above this one
    (25, ''),
    (105, '守卫,r,3,true,false'),
    (98, '守卫,4,false'),
    (13, '6,6,4'),
    (13, '0,0,4'),
    (87, '黑风山上妖雾弥漫，至尊宝握紧了手中的兵器……,true'),
    (66, '1,击败黑风山的妖怪'),
]

BACK = [
    (24, '返回林间小路'),
    (29, '/1.pak'),
    (6, '/1.s'),
]

BOSS = [
    (104, '牛魔王,0,哪里来的毛头小子，吃我一拳！,0'),
    (83, '9,0,,7,0,,-1,0,,黑风山,/won.s,0,0,0,0,0,0,0'),
]

WON = [
    (25, ''),
    (40, '牛魔王'),
    (104, '至尊宝,0,终于打败了牛魔王，玄铁到手了！,0'),
    (31, '82,true'),
    (66, '0,把玄铁交给村长'),
    (8, 'nh=3'),
    (47, ''),
]


def main():
    write('/data/role.dat', role_table())
    write('/data/item.dat', item_table())
    write('/data/skill.dat', skill_table())
    write('/co.pak', pack([('/start.s', script(OPENING))]))
    walls1 = {(c, 12) for c in range(1, 10)} | {(12, r) for r in range(1, 6)}
    write('/1.pak', pack([('/1.s', script(MAP1)), ('/1.map', tile_map(24, 30, walls1, {(c, 4) for c in range(1, 23)})),
                          ('/elder.s', script(ELDER)), ('/zixia.s', script(ZIXIA)), ('/walker.s', script(WALKER)), ('/walker_won.s', script(WALKER_WON)),
                          ('/gate.s', script(GATE)), ('/smith.s', script(SMITH)), ('/flower.png', png(32, 16, [(250, 80, 80), (250, 220, 80)]))]))
    write('/2.pak', pack([('/2.s', script(MAP2)), ('/2.map', tile_map(20, 24, {(8, r) for r in range(6, 18)})),
                          ('/boss.s', script(BOSS)), ('/back.s', script(BACK)), ('/won.s', script(WON))]))
    write('/animation/unit.prt', table([[1, 0, 0, 1, 0, 0, 0], [1, 0, 0, 1, 0, -1, 0]]))
    for name, colour in COLOURS.items():
        animation(name, colour)
    write('/tiles.png', png(48, 16, [(70, 140, 60), (90, 70, 50), (190, 170, 110)]))
    write('/fa.png', png(18, 8, [(250, 240, 200)]))
    write('/scrollBlock.png', png(8, 30, [(200, 200, 200)]))
    write('/menu/menuBg.png', png(240, 320, [(40, 30, 60)]))
    write('/menu/menuTitle.png', png(96, 120, [(120, 90, 40)]))
    write('/menu/reelHead.png', png(16, 16, [(160, 120, 60)]))
    write('/menu/reelBack.png', png(16, 16, [(230, 210, 160)]))
    write('/battle/marker.png', png(10, 8, [(255, 60, 60)]))
    write('/battle/hit.png', png(200, 20, [(255, 255, 255 - 20 * i) for i in range(10)]))
    write('/battle/bg.png', png(240, 320, [(50, 40, 30)]))
    for track in ('/bgm.mid', '/ft.mid', '/ftboss.mid'):
        write(track, SILENT_MIDI)


if __name__ == '__main__':
    main()
