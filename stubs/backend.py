#!/usr/bin/env python3
"""Stand-in for the app's backend (api.logistics.example, m.logistics.example, 3g.freight.example),
a server that can't be had here. It serves every path the app calls from backend-data.json beside
it, filtering by start city, keyword and market and paging by start/tiaoshu. It answers requests
whose target is the full URL, as a proxy does: the run points Java's http.proxyHost/http.proxyPort
at it. Listens on loopback only.   Usage: python3 stubs/backend.py PORT
"""
import html
import json
import os
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), 'backend-data.json'), encoding='utf-8') as f:
    DATA = json.load(f)
DEVICE_IDS = []  # the ids app/umac was sent


def route(company):
    return '-'.join([company['city']] + company['dests'])


def list_row(company, keywords):
    """A row of zxlist, zxlist4market and gslist."""
    return {'id': str(company['id']), 'companyname': company['name'],
            'iszhida': 1 if keywords in company['dests'] else 0, 'zhida': route(company),
            'zhongzhuan': company['via'], 'comyear': str(company['comyear']), 'star': company['star']}


def page(rows, query):
    """count: every match; list: tiaoshu rows from start."""
    start, size = int(query.get('start', '0')), int(query.get('tiaoshu', '10'))
    return {'count': len(rows), 'list': rows[start:start + size]}


def by_star(companies):
    return sorted(companies, key=lambda c: (-c['star'], c['id']))


def on_route(company, query):
    keywords = query.get('keywords', '')
    return company['city'] == query.get('fztitle') and (not keywords or keywords in company['dests'] or keywords in company['via'])


def answer(path, query):
    """The reply body for a path, or None for an unknown path."""
    companies = DATA['companies']
    city, keywords = query.get('fztitle', ''), query.get('keywords', '')
    if path.endswith('/gonggao/fzlist'):
        return {'fzlist': list(DATA['cities'])}
    if path.endswith('/gonggao/tjlist'):
        rows = [{'cid': str(c['id']), 'title': c['name']} for c in by_star(c for c in companies if c['city'] == city)][:10]
        return {'count': len(rows), 'list': rows}
    if path.endswith('/gonggao/getmarket'):
        markets = DATA['cities'].get(city, [])
        return {'list': [{'name': m} for m in markets]} if markets else []
    if path.endswith('/gonggao/zxlist/') or path.endswith('/gonggao/zxlist'):
        return page([list_row(c, keywords) for c in by_star(c for c in companies if on_route(c, query))], query)
    if '/gonggao/zxlist4market' in path:
        found = (c for c in companies if on_route(c, query) and c['market'] == query.get('market'))
        return page([list_row(c, keywords) for c in by_star(found)], query)
    if path.endswith('/gonggao/zdlist'):
        pinned = [c for c in companies if c['city'] == city and c.get('zhiding') == keywords]
        return {'count': len(pinned), 'list': [{'cid': str(c['id']), 'companyname': c['name'], 'comyear': str(c['comyear']),
                                                 'zhiding': c['zhiding'], 'zhida': '-'.join(c['dests']), 'star': c['star']} for c in pinned]}
    if path.endswith('/gonggao/gslist'):
        return page([list_row(c, keywords) for c in by_star(c for c in companies if keywords in c['name'])], query)
    if '/gonggao/company/' in path:
        cid = path.rsplit('/', 1)[-1]
        for c in companies:
            if str(c['id']) == cid:
                return ('<html><head><title>%s</title></head><body><h1>%s</h1><p>%s</p><p>线路：%s</p></body></html>'
                        % tuple(html.escape(s) for s in (c['name'], c['name'], c['city'], route(c))))
        return None
    if path.endswith('/app/umac'):
        DEVICE_IDS.append(query.get('m', ''))
        print('umac: device id %s (%d stored)' % (query.get('m', ''), len(DEVICE_IDS)), file=sys.stderr)
        return {'status': 1}
    if path.endswith('/app/version'):
        return {'version': DATA['version'], 'url': DATA['download']}
    return None


class Handler(BaseHTTPRequestHandler):
    def log_message(self, *args):
        pass

    def do_GET(self):
        target = urlsplit(self.path)
        query = {k: v[0] for k, v in parse_qs(target.query, keep_blank_values=True).items()}
        body = answer(target.path, query)
        if body is None:
            self.send_error(404)
            return
        text = body if isinstance(body, str) else json.dumps(body, ensure_ascii=False)
        data = text.encode('utf-8')
        self.send_response(200)
        self.send_header('Content-Type', ('text/html' if isinstance(body, str) else 'application/json') + '; charset=utf-8')
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)


if __name__ == '__main__':
    ThreadingHTTPServer(('127.0.0.1', int(sys.argv[1])), Handler).serve_forever()
