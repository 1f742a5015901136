"""Stand-in for the SDK's game, sign-in and store server; its store never sells. It prints its URL."""
import argparse
import hashlib
import http.server
import json
import secrets

parser = argparse.ArgumentParser()
parser.add_argument('port', type=int)
parser.add_argument('--goods', nargs='*', default=[])
parser.add_argument('--codes', nargs='*', default=[])
args = parser.parse_args()
users, binds, codes = {}, {}, {}


def check(ok, why):
    if not ok:
        raise ValueError(why)


def open_id(uid, app):
    return hashlib.sha256(f'{uid}/{app}'.encode()).hexdigest()[:16]


def answer(path, q):
    key = (q.get('type'), q.get('device_id'))
    if path == 'event':
        return print(json.dumps(q), flush=True)
    if path == 'account/visitor' or path == 'account/login' and key not in binds:
        uid = len(users) + 1
        users[uid] = {'userId': uid, 'token': secrets.token_hex(8), 'userType': q.get('type', 0), 'sdkOpenId': open_id(uid, q['app_id'])}
        if path == 'account/visitor':
            return users[uid]
        binds[key] = uid
    if path == 'account/login':
        return users[binds[key]]
    if path == 'code/login':
        owners = [uid for uid in codes if codes[uid] == {'code': q['code'], 'password': q['password']}]
        check(owners, 'wrong code or password')
        return users[owners[0]]
    if path == 'account/open_id':
        check(int(q['user_id']) in users, 'no such user')
        return open_id(q['user_id'], q['query_app_id'])
    if path == 'pay/goods':
        return {'productIds': [i for i in q.get('productIds') or args.goods if i in args.goods]}
    check(not path.startswith('pay/'), 'not paid' if q.get('productId') in args.goods else 'no such product')
    me = next((user for user in users.values() if user['token'] == q.get('token')), None)
    check(me, 'not logged in')
    uid = me['userId']
    if path == 'account/bind':
        check(binds.setdefault(key, uid) == uid, 'bound to another account')
    if path == 'account/unbind':
        check(binds.get(key) == uid, 'not bound to this account')
        del binds[key]
    if path == 'account/connect':
        return users[binds.setdefault(key, uid)]
    if path == 'account/rebind':
        binds.pop(key, None)
        binds[(q['change_type'], key[1])] = uid
    if path == 'account/chain':
        return {'scope': q['scope'], 'hasPermission': (q['scope'], uid) in [(k[0], v) for k, v in binds.items()]}
    if path == 'account/activate':
        check(q['code'] in args.codes, 'invalid code')
        args.codes.remove(q['code'])
    check(path != 'code/query' or uid in codes, 'no code')
    check(path != 'code/change' or codes.get(uid, {}).get('password') == q['auth_token'], 'wrong password')
    if path in ('code/create', 'code/change'):
        codes[uid] = {'code': secrets.token_hex(4), 'password': secrets.token_hex(4)}
    return codes[uid] if path.startswith('code/') else me


class Handler(http.server.BaseHTTPRequestHandler):
    def do_POST(self):
        q = json.loads(self.rfile.read(int(self.headers['Content-Length'])))
        try:
            reply = {'code': 0, 'data': answer(self.path[1:], q)}
        except ValueError as e:
            reply = {'code': 1, 'message': str(e)}
        self.send_response(200)
        self.end_headers()
        self.wfile.write(json.dumps(reply).encode())


server = http.server.HTTPServer(('127.0.0.1', args.port), Handler)
print(f'http://127.0.0.1:{server.server_port}/', flush=True)
server.serve_forever()
