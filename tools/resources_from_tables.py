#!/usr/bin/env python3
# Run from anywhere: regenerates src/main/res/values/public.xml and tables.xml (and placeholder files) from the code's numeric id tables.
"""Generates src/main/res from the numeric resource ids that the code's tables hold (pinned by public.xml)."""
import os, re, struct, zlib, collections, glob
ROOT = '' + os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main') + '/java/'
TYPES = {0x04: 'attr', 0x05: 'bool', 0x06: 'color', 0x08: 'drawable', 0x0b: 'id', 0x0e: 'layout', 0x0f: 'mipmap',
         0x10: 'menu', 0x11: 'raw', 0x12: 'string', 0x13: 'integer', 0x14: 'style'}
ARRAYS = ['app/resources/ResourceIds2.java', 'com/pelvera/android/framework/ResStyleables.java']
snake = lambda n: re.sub(r'(?<=[a-z0-9])([A-Z])', r'_\1', n).lower()
names = {}          # value -> name
for path in sorted(glob.glob(ROOT + '**/*.java', recursive=True)):
    src = open(path, encoding='utf-8', errors='replace').read()
    rel = path[len(ROOT):]
    tab = os.path.basename(path)[:-5].lower()
    for m in re.finditer(r'\bint\s+(\w+)\s*=\s*(21\d{8}|0x7f[0-9a-fA-F]{6})\b', src):
        field, v = m.group(1), int(m.group(2), 0)
        if (v >> 24) != 0x7f or ((v >> 16) & 0xff) not in TYPES:
            continue
        names.setdefault(v, tab + '_' + field if len(field) <= 2 else field)
    if rel in ARRAYS:
        for v in re.findall(r'\b(21\d{8})\b', src):
            v = int(v)
            names.setdefault(v, '%s_%04x' % (TYPES[(v >> 16) & 0xff], v & 0xffff))
bytype = collections.defaultdict(list)
seen = set()
for v, n in sorted(names.items()):
    ty = TYPES[(v >> 16) & 0xff]
    n = snake(n)
    if (ty, n) in seen:
        n = '%s_%04x' % (n, v & 0xffff)
    seen.add((ty, n))
    bytype[ty].append((v, n))
res = '' + os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main') + '/res/'
for d in ['values', 'layout', 'drawable', 'mipmap', 'raw', 'menu']:
    os.makedirs(res + d, exist_ok=True)

def png(path, rgb):
    """A 24x24 PNG of one solid colour."""
    raw = b''.join(b'\0' + bytes(rgb) * 24 for _ in range(24))
    chunk = lambda k, d: struct.pack('>I', len(d)) + k + d + struct.pack('>I', zlib.crc32(k + d))
    with open(path, 'wb') as f:
        f.write(b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', 24, 24, 8, 2, 0, 0, 0))
                + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))

def text(n):
    return re.sub(r'_[0-9a-f]{4}$', '', n).replace('_', ' ').strip().capitalize()

pub = ['<?xml version="1.0" encoding="utf-8"?>', '<!-- Pins the numeric ids that the code\'s resource tables hold -->', '<resources>']
vals = ['<?xml version="1.0" encoding="utf-8"?>', '<resources>']
for ty, items in sorted(bytype.items()):
    for i, (v, n) in enumerate(items):
        pub.append('    <public type="%s" name="%s" id="0x%08x"/>' % (ty, n, v))
        if ty == 'attr':
            vals.append('    <attr name="%s" format="reference|string|color|dimension|boolean|integer|float|fraction"/>' % n)
        elif ty == 'id':
            vals.append('    <item type="id" name="%s"/>' % n)
        elif ty == 'string':
            vals.append('    <string name="%s">%s</string>' % (n, text(n)))
        elif ty == 'color':
            vals.append('    <color name="%s">#80000000</color>' % n)
        elif ty == 'bool':
            vals.append('    <bool name="%s">false</bool>' % n)
        elif ty == 'integer':
            vals.append('    <integer name="%s">0</integer>' % n)
        elif ty == 'style':
            vals.append('    <style name="%s"/>' % n)
        elif ty in ('layout', 'menu'):
            p = res + '%s/%s.xml' % (ty, n)
            if not os.path.exists(p):
                open(p, 'w').write('<?xml version="1.0" encoding="utf-8"?>\n' + (
                    '<FrameLayout xmlns:android="http://schemas.android.com/apk/res/android"\n'
                    '    android:layout_width="match_parent"\n    android:layout_height="match_parent"/>\n' if ty == 'layout'
                    else '<menu xmlns:android="http://schemas.android.com/apk/res/android"/>\n'))
        elif ty in ('drawable', 'mipmap'):
            p = res + '%s/%s.png' % (ty, n)
            if not os.path.exists(p):
                h = zlib.crc32(n.encode())
                png(p, (64 + h % 160, 64 + (h >> 8) % 160, 64 + (h >> 16) % 160))
        elif ty == 'raw':
            p = res + 'raw/%s' % n
            if not os.path.exists(p):
                open(p, 'w').write('')
pub.append('</resources>')
vals.append('</resources>')
open(res + 'values/public.xml', 'w').write('\n'.join(pub) + '\n')
open(res + 'values/tables.xml', 'w').write('\n'.join(vals) + '\n')
