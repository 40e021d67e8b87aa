#!/usr/bin/env python3
"""Stand-in for the town guide's content server, which can't be had here (not the maker's code).

It speaks the app's protocol (text calls on <url>/<text_url>, binary calls on <url>/<bin_url>, the
operation in the form field "tipo", XML <respuesta> replies, cr-response-* headers on binary replies)
and answers from its own state: the install ids it hands out, its users and their pass codes, the
project-data and news versions it holds, the guide packages it builds as SQLite files from the data
it keeps in stubs/guides/ for the guides that the bundled datosProyectos lists, and map tiles (plain
placeholder images it makes). It grants no subscription or purchase and knows no redeem code: only a
test's own call to /control does (grant, redeem, publishData, publishNews; state reads what it got).

    python3 stubs/content_server.py [PORT]

The port, path and endpoints come from the app's src/main/assets/appData.plist (dict "server").
"""
import html, os, plistlib, re, secrets, sqlite3, struct, sys, tempfile, threading, time, zlib
from http.server import ThreadingHTTPServer, BaseHTTPRequestHandler
from urllib.parse import parse_qsl, urlparse

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
SQL = os.path.join(ROOT, 'src', 'main', 'sql')
GUIDES = os.path.join(ROOT, 'stubs', 'guides')
FOREVER = 4102444800          # 2100-01-01, in seconds


def png(w, h, rgb):
    """A solid w x h PNG of one colour."""
    row = b'\0' + bytes(rgb) * w
    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(row * h)) + chunk(b'IEND', b''))


def sql_db(script, path):
    """Runs a SQL script into a new SQLite file and returns the open connection."""
    if os.path.exists(path):
        os.remove(path)
    db = sqlite3.connect(path)
    with open(script, encoding='utf-8') as f:
        db.executescript(f.read())
    return db


class State:
    def __init__(self):
        self.lock = threading.Lock()
        self.work = tempfile.mkdtemp(prefix='content-server-')
        self.installs = {}                 # install id -> install_code
        self.next_install = 1001
        self.users = {0: {'login': 'invitado', 'pass': 'anonimo', 'cod': secrets.token_hex(8),
                          'grants': []}}
        self.codes = {}                    # redeem code -> {'grant': {...}, 'used': bool}
        self.data_version = None           # published project-data version (None: the client's own)
        self.news_timestamp = 0            # published news timestamp, seconds
        self.files = {}                    # codDescarga -> path of a built file
        self.logs = []                     # usage-log rows received with checkServerData
        self.acks = []                     # (tipo, codDescarga) acknowledgements received
        db = sqlite3.connect(':memory:')
        with open(os.path.join(SQL, 'datosProyectos.sql'), encoding='utf-8') as f:
            db.executescript(f.read())
        self.guides = {gid: ver for gid, ver in db.execute('SELECT id_senda, dataVersion FROM Senda')}

    # -- grants ----------------------------------------------------------------------------------
    def subscriptions_xml(self, user):
        if not user['grants']:
            return ''
        return '<suscripciones>%s</suscripciones>' % ''.join(
            '<s desde="0" hasta="%d" prioridad="0" locked="0" action="0" programa="%s" area="%s" guia="%s"/>'
            % (FOREVER, g['programa'], g['area'], g['guia']) for g in user['grants'])

    def entitled(self, user, guide):
        return any(g['guia'] == '*' or str(guide) in g['guia'].split('|') for g in user['grants'])

    # -- built files -----------------------------------------------------------------------------
    def build_guide(self, gid, version):
        code = 'g%d_%d' % (gid, version)
        if code not in self.files:
            path = os.path.join(self.work, code + '.db')
            db = sql_db(os.path.join(GUIDES, 'guide%d.sql' % gid), path)
            for (rid,) in db.execute('SELECT id_resource FROM resources WHERE data IS NULL').fetchall():
                image = png(32, 32, (200, 40, 40)) if rid == 1 else png(128, 128, (60 + rid * 12 % 160, 120, 200))
                db.execute('UPDATE resources SET data = ?, dataSize = ? WHERE id_resource = ?', (image, len(image), rid))
            db.execute("INSERT OR REPLACE INTO metadata VALUES('idGuia', ?)", (str(gid),))
            db.commit(); db.close()
            self.files[code] = path
        return code

    def build_data(self, version):
        code = 'd%d' % version
        if code not in self.files:
            path = os.path.join(self.work, code + '.db')
            db = sql_db(os.path.join(SQL, 'datosProyectos.sql'), path)
            db.execute("UPDATE metadata SET value = ? WHERE id = 'timestamp'", (str(version),))
            db.commit(); db.close()
            self.files[code] = path
        return code

    def build_news(self, timestamp):
        code = 'n%d' % timestamp
        if code not in self.files:
            path = os.path.join(self.work, code + '.db')
            db = sql_db(os.path.join(SQL, 'initDatosActualidad.sql'), path)
            db.execute('ALTER TABLE Fondo ADD COLUMN image BLOB')
            for (fid,) in db.execute('SELECT id_fondo FROM Fondo').fetchall():
                db.execute('UPDATE Fondo SET image = ? WHERE id_fondo = ?', (png(64, 40, (40, 90, 160)), fid))
            db.execute("INSERT OR REPLACE INTO metadata VALUES('timestamp', ?)", (str(timestamp),))
            db.commit(); db.close()
            self.files[code] = path
        return code


STATE = None


def reply(ok, **params):
    body = '<?xml version="1.0" encoding="utf-8"?>\n<respuesta value="%d">' % (1 if ok else 0)
    for k, v in params.items():
        body += '<param id="%s" value="%s"/>' % (k, html.escape(str(v), quote=True))
    return (body + '</respuesta>').encode('utf-8')


def error(cod):
    return reply(False, cod=cod)


def parse_form(headers, body):
    ctype = headers.get('Content-Type', '')
    m = re.search(r'boundary=(\S+)', ctype)
    if 'multipart/form-data' in ctype and m:
        form = {}
        for part in body.split(b'--' + m.group(1).encode())[1:]:
            head, _, value = part.partition(b'\r\n\r\n')
            name = re.search(rb'name="([^"]*)"', head)
            if name:
                form[name.group(1).decode()] = value[:-2].decode('utf-8') if value.endswith(b'\r\n') else value.decode('utf-8')
        return form
    return dict(parse_qsl(body.decode('utf-8'), keep_blank_values=True))


def login_params(user_id, user, install):
    return dict(idUser=user_id, cod=user['cod'], install_code=STATE.installs[install],
                purchases='', suscripciones=STATE.subscriptions_xml(user))


def text_call(f):
    s = STATE
    tipo, install = f.get('tipo'), f.get('id', '0')
    with s.lock:
        if tipo == 'getApp':
            if install not in s.installs:
                install = str(s.next_install); s.next_install += 1
                s.installs[install] = secrets.token_hex(8)
            return reply(True, id=install, version='1.0')
        if install not in s.installs:
            return error(15)
        if tipo == 'loginUser':
            if 'user' in f:
                uid = int(f['user']) if f['user'].lstrip('-').isdigit() else -1
                user = s.users.get(uid)
                if user is None or user['cod'] != f.get('cod'):
                    return error(14)
            else:
                found = [(i, u) for i, u in s.users.items() if u['login'] == f.get('login') and u['pass'] == f.get('pass')]
                if not found:
                    return error(11)
                uid, user = found[0]
            return reply(True, **login_params(uid, user, install))
        if tipo == 'checkServerData':
            got = 0
            if f.get('data'):
                rows = re.findall(r'<log [^>]*/>', html.unescape(f['data']))
                s.logs.extend(rows); got = 1
            version = s.data_version if s.data_version is not None else f.get('versionData', '0')
            return reply(True, data=got, versionData=version, compatibleData=1, timestampNews=s.news_timestamp)
        if tipo == 'updateInfoData':
            if s.data_version is None or int(f.get('toDataVersion', '0') or 0) > s.data_version:
                return error(3)
            code = s.build_data(s.data_version)
            return reply(True, codDescarga=code, tamDescarga=os.path.getsize(s.files[code]), isFullVersion=1)
        if tipo == 'updateInfoNews':
            if not s.news_timestamp:
                return error(1)
            code = s.build_news(s.news_timestamp)
            return reply(True, codDescarga=code, tamDescarga=os.path.getsize(s.files[code]), isFullVersion=1)
        if tipo == 'downloadOkNews':
            s.acks.append((tipo, f.get('codDescarga')))
            return reply(True)
        if tipo == 'urlMapDownload':          # the app sends only id and idMap
            return reply(True, urlMap='~tiles/$z/$x/$y.png')
        uid = int(f.get('idUser', '-1') or -1)
        user = s.users.get(uid)
        if user is None or f.get('install_code') != s.installs[install]:
            return error(15)
        if tipo == 'consumeRedeemCode':
            entry = s.codes.get(f.get('redeem_code'))
            if entry is None:
                return error(43)
            if entry['used']:
                return error(44)
            entry['used'] = True
            user['grants'].append(entry['grant'])
            return reply(True, message='', **login_params(uid, user, install))
        if tipo == 'getDownloadInfoGuide':
            gid = int(f.get('idItem', '0') or 0)
            if gid not in s.guides or not s.entitled(user, gid):
                return error(21)
            code = s.build_guide(gid, s.guides[gid])
            return reply(True, codDescarga=code, tamDescarga=os.path.getsize(s.files[code]),
                         tamDescargaExtra=0, tamDescargaCompras=0, compras='', isFullVersion=1)
        if tipo in ('downloadedGuide', 'downloadedPurchasesGuide', 'downloadedExtraGuide'):
            if f.get('codDescarga') not in s.files:
                return error(21)
            s.acks.append((tipo, f.get('codDescarga')))
            return reply(True)
        return error(1)


def control(f):
    """Test hooks: only a test's own call grants, registers a code or publishes an update."""
    s = STATE
    with s.lock:
        grant = dict(programa=f.get('programa', '*'), area=f.get('area', '*'), guia=f.get('guia', '*'))
        cmd = f.get('cmd')
        if cmd == 'grant':
            s.users[int(f.get('idUser', '0'))]['grants'].append(grant)
        elif cmd == 'redeem':
            s.codes[f['code']] = {'grant': grant, 'used': False}
        elif cmd == 'publishData':
            s.data_version = int(f['version'])
        elif cmd == 'publishNews':
            s.news_timestamp = int(f['timestamp'])
        elif cmd != 'state':
            return b'unknown'
        return ('installs=%d\nlogs=%d\nacks=%s\n' % (len(s.installs), len(s.logs),
                ','.join(t for t, _ in s.acks))).encode()


class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'

    def send(self, status, body, ctype='text/xml; charset=utf-8', headers=()):
        self.send_response(status)
        self.send_header('Content-Type', ctype)
        self.send_header('Content-Length', str(len(body)))
        for k, v in headers:
            self.send_header(k, v)
        self.end_headers()
        self.wfile.write(body)

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get('Content-Length', 0)))
        f = parse_form(self.headers, body)
        path = urlparse(self.path).path
        if path == '/control':
            return self.send(200, control(f), 'text/plain')
        if path == PATHS['text']:
            return self.send(200, text_call(f))
        if path == PATHS['bin']:
            return self.binary(f)
        self.send(404, b'')

    def binary(self, f):
        s = STATE
        with s.lock:
            file = s.files.get(f.get('codDescarga'))
            known = f.get('id') in s.installs
        tipo = f.get('tipo')
        wanted = {'downloadGuide': 'g', 'downloadData': 'd', 'downloadNews': 'n'}.get(tipo)
        if not known or file is None or wanted is None or not f['codDescarga'].startswith(wanted):
            return self.send(200, b'', 'application/octet-stream', [('cr-response-error', '1')])
        with open(file, 'rb') as fh:
            data = fh.read()
        offset = min(int(f.get('posicion', '0') or 0), len(data))
        self.send(200, data[offset:], 'application/octet-stream',
                  [('cr-response-offset', str(offset)), ('cr-response-size', str(len(data) - offset))])

    def do_GET(self):
        m = re.fullmatch(re.escape(PATHS['root']) + r'tiles/(\d+)/(\d+)/(\d+)\.png', urlparse(self.path).path)
        if not m:
            return self.send(404, b'', 'text/plain')
        z, x, y = map(int, m.groups())
        # a checkerboard of two greens, so neighbouring tiles can be told apart
        self.send(200, png(256, 256, (120, 190, 120) if (x + y) % 2 else (90, 160, 90)), 'image/png')

    def log_message(self, fmt, *args):
        pass


def server_settings():
    with open(os.path.join(ROOT, 'src', 'main', 'assets', 'appData.plist'), 'rb') as fh:
        plist = plistlib.load(fh)
    conf = {k.lower(): v for k, v in plist['server'].items()}
    url = urlparse(conf['url'])
    root = url.path.rstrip('/') + '/'
    return url.port or 80, {'root': root, 'text': root + conf['text_url'], 'bin': root + conf['bin_url']}


PORT, PATHS = server_settings()

if __name__ == '__main__':
    STATE = State()
    port = int(sys.argv[1]) if len(sys.argv) > 1 else PORT
    httpd = ThreadingHTTPServer(('127.0.0.1', port), Handler)
    print('content server on 127.0.0.1:%d%s' % (port, PATHS['root']), flush=True)
    httpd.serve_forever()
