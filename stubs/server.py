#!/usr/bin/env python3
"""Stand-in for the IPTV panel, the app config host and the media host that Max talks to.

It answers, from stubs/data.json and the request, what Api.kt and the screens ask:
  /player_api.php            account info and the panel actions (categories, streams, info, short EPG)
  /live|movie|series/U/P/ID.EXT  stub streams (HLS playlist and segments, MPEG-TS, MP4) from stubs/media
  /app.json, /sport.json     app config (update, sport_url, hosts) and the Cairo-dated match days
  /img/NAME, /update.apk     images and the update file from stubs/media
Usage: stubs/server.py [PORT]   (port 80 by default; the names the app uses reach it through stubs/hosts)
"""
import base64
import datetime
import json
import os
import re
import sys
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

HERE = os.path.dirname(os.path.abspath(__file__))
MEDIA = os.path.join(HERE, "media")
DATA = json.load(open(os.path.join(HERE, "data.json"), encoding="utf-8"))
SEGMENT = 2  # seconds in each live HLS segment
TYPES = {".png": "image/png", ".mp4": "video/mp4", ".ts": "video/mp2t", ".apk": "application/vnd.android.package-archive"}


def account(user, password):
    return next((a for a in DATA["accounts"] if a["username"] == user and a["password"] == password), None)


def cairo_today():
    # Egypt: UTC+3 from the last Friday of April to the last Thursday of October, else UTC+2
    now = datetime.datetime.utcnow()
    def last(month, weekday):
        d = datetime.date(now.year, month + 1, 1) - datetime.timedelta(days=1)
        return d - datetime.timedelta(days=(d.weekday() - weekday) % 7)
    summer = last(4, 4) <= (now + datetime.timedelta(hours=2)).date() <= last(10, 3)
    return (now + datetime.timedelta(hours=3 if summer else 2)).date()


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, fmt, *args):
        if os.environ.get("STUB_LOG"):
            sys.stderr.write("stub: " + fmt % args + "\n")

    def url(self, path):
        """Absolute address on the host the client asked for, for data paths such as /img/x.png."""
        return "http://" + self.headers.get("Host", "cast.example") + path if path.startswith("/") else path

    def send(self, code, body=b"", ctype="application/json", extra=None):
        if isinstance(body, (dict, list)):
            body = json.dumps(body, ensure_ascii=False).encode()
        elif isinstance(body, str):
            body = body.encode()
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        for k, v in (extra or {}).items():
            self.send_header(k, v)
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body)

    def send_file(self, name):
        path = os.path.join(MEDIA, os.path.basename(name))
        if not os.path.isfile(path):
            return self.send(404, "not found", "text/plain")
        data = open(path, "rb").read()
        ctype = TYPES.get(os.path.splitext(path)[1], "application/octet-stream")
        m = re.match(r"bytes=(\d+)-(\d*)", self.headers.get("Range", ""))
        if not m:
            return self.send(200, data, ctype, {"Accept-Ranges": "bytes"})
        start = int(m.group(1))
        end = min(int(m.group(2)) if m.group(2) else len(data) - 1, len(data) - 1)
        if start >= len(data):
            return self.send(416, b"", ctype, {"Content-Range": "bytes */%d" % len(data)})
        self.send(206, data[start:end + 1], ctype, {"Content-Range": "bytes %d-%d/%d" % (start, end, len(data))})

    do_HEAD = lambda self: self.do_GET()

    def do_GET(self):
        u = urlparse(self.path)
        q = {k: v[0] for k, v in parse_qs(u.query).items()}
        p = u.path
        if p == "/player_api.php":
            return self.panel(q)
        if p == "/app.json":
            up = DATA["update"]
            return self.send(200, {"update": {"code": up["code"], "name": up["name"], "url": self.url("/" + up["file"]),
                                              "notes": up["notes"], "force": up["force"]},
                                   "sport_url": self.url("/sport.json"), "hosts": ["http://panel.example"]})
        if p == "/sport.json":
            return self.send(200, self.sport())
        if p.startswith("/img/"):
            return self.send_file(p[5:])
        if p == "/" + DATA["update"]["file"]:
            return self.send_file(p[1:])
        m = re.match(r"^/(live|movie|series)/([^/]+)/([^/]+)/([^/.]+)(?:\.(\w+)|/(\d+)\.ts)$", p)
        if m:
            return self.stream(*m.groups())
        self.send(404, "not found", "text/plain")

    # ---- panel API ----
    def panel(self, q):
        acc = account(q.get("username", ""), q.get("password", ""))
        action = q.get("action")
        if not action:
            if not acc:
                return self.send(200, {"user_info": {"auth": 0}})
            info = {"username": acc["username"], "auth": 1, "status": acc["status"],
                    "exp_date": str(int(time.time()) + acc["exp_days"] * 86400), "is_trial": acc["is_trial"],
                    "active_cons": acc["active_cons"], "max_connections": acc["max_connections"]}
            return self.send(200, {"user_info": info, "server_info": {"url": self.headers.get("Host", ""), "timestamp_now": int(time.time())}})
        if not acc:
            return self.send(401, {"user_info": {"auth": 0}})
        cat = q.get("category_id")
        by_cat = lambda rows: [r for r in rows if cat is None or r["category_id"] == cat]
        if action == "get_live_categories":
            return self.send(200, DATA["live_categories"])
        if action == "get_vod_categories":
            return self.send(200, DATA["vod_categories"])
        if action == "get_series_categories":
            return self.send(200, DATA["series_categories"])
        if action == "get_live_streams":
            return self.send(200, [{"num": c["num"], "name": c["name"], "stream_type": "live", "stream_id": int(c["stream_id"]),
                                    "stream_icon": self.url(c["stream_icon"]), "epg_channel_id": c["epg_channel_id"] or None,
                                    "tv_archive": c["tv_archive"], "category_id": c["category_id"]} for c in by_cat(DATA["live"])])
        if action == "get_vod_streams":
            return self.send(200, [{"name": v["name"], "stream_type": "movie", "stream_id": int(v["stream_id"]),
                                    "stream_icon": self.url(v["stream_icon"]), "added": v["added"], "category_id": v["category_id"],
                                    "container_extension": v["container_extension"]} for v in by_cat(DATA["movies"])])
        if action == "get_series":
            return self.send(200, [{"name": s["name"], "series_id": int(s["series_id"]), "cover": self.url(s["cover"]),
                                    "last_modified": s["last_modified"], "category_id": s["category_id"]} for s in by_cat(DATA["series"])])
        if action == "get_vod_info":
            v = next((v for v in DATA["movies"] if v["stream_id"] == q.get("vod_id")), None)
            if not v:
                return self.send(200, {"info": [], "movie_data": []})
            return self.send(200, {"info": self.links(v["info"]), "movie_data": {"stream_id": int(v["stream_id"]), "name": v["name"],
                                                                                  "container_extension": v["container_extension"]}})
        if action == "get_series_info":
            s = next((s for s in DATA["series"] if s["series_id"] == q.get("series_id")), None)
            if not s:
                return self.send(200, {"info": [], "episodes": []})
            eps = {season: [{"id": e["id"], "episode_num": e["episode_num"], "title": "%s - S%sE%d - %s" % (s["name"], season, e["episode_num"], e["title"]),
                             "container_extension": "mp4", "season": int(season),
                             "info": {"duration_secs": 2700, "duration": "00:45:00", "movie_image": self.url(s["cover"])}}
                            for e in lst] for season, lst in s["seasons"].items()}
            return self.send(200, {"seasons": [], "info": dict(self.links(s["info"]), name=s["name"]), "episodes": eps})
        if action == "get_short_epg":
            c = next((c for c in DATA["live"] if c["stream_id"] == q.get("stream_id")), None)
            if not c or not c["epg"]:
                return self.send(200, {"epg_listings": []})
            hour = int(time.time()) // 3600 * 3600
            listings = []
            for i in range(int(q.get("limit", "4"))):
                start = hour + i * 3600
                title = c["epg"][(start // 3600) % len(c["epg"])]
                listings.append({"id": str(start), "epg_id": c["epg_channel_id"], "title": base64.b64encode(title.encode()).decode(),
                                 "start_timestamp": str(start), "stop_timestamp": str(start + 3600)})
            return self.send(200, {"epg_listings": listings})
        self.send(200, [])

    def links(self, info):
        """The info block with its image paths made absolute."""
        out = dict(info)
        for k in ("movie_image", "cover"):
            if k in out:
                out[k] = self.url(out[k])
        if isinstance(out.get("backdrop_path"), list):
            out["backdrop_path"] = [self.url(b) for b in out["backdrop_path"]]
        return out

    # ---- streams ----
    def stream(self, kind, user, password, sid, ext, seg):
        if not account(user, password):
            return self.send(403, "forbidden", "text/plain")
        rows = {"live": DATA["live"], "movie": DATA["movies"]}.get(kind)
        ids = [r["stream_id"] for r in rows] if rows else [e["id"] for s in DATA["series"] for lst in s["seasons"].values() for e in lst]
        if sid not in ids:
            return self.send(404, "unknown stream", "text/plain")
        if kind != "live":
            return self.send_file("movie.mp4" if kind == "movie" else "episode.mp4")
        if seg is not None or ext == "ts":
            return self.send_file("live.ts")
        if ext != "m3u8":
            return self.send(404, "unknown format", "text/plain")
        # a live window of three segments that moves with the clock; every segment is the same clip
        now = int(time.time()) // SEGMENT
        lines = ["#EXTM3U", "#EXT-X-VERSION:3", "#EXT-X-TARGETDURATION:%d" % SEGMENT,
                 "#EXT-X-MEDIA-SEQUENCE:%d" % (now - 2), "#EXT-X-DISCONTINUITY-SEQUENCE:%d" % (now - 2)]
        for n in range(now - 2, now + 1):
            lines += ["#EXT-X-DISCONTINUITY", "#EXTINF:%d.0," % SEGMENT, "%s/%d.ts" % (sid, n)]
        self.send(200, "\n".join(lines) + "\n", "application/vnd.apple.mpegurl")

    def sport(self):
        today = cairo_today()
        days = []
        for offset, label in ((-1, "Yesterday"), (0, "Today"), (1, "Tomorrow")):
            ms = [{k: m[k] for k in ("league", "home", "away", "time", "score", "channel", "commentator")}
                  for m in DATA["matches"] if m["day"] == offset]
            days.append({"label": label, "date": (today + datetime.timedelta(days=offset)).isoformat(),
                         "today": offset == 0, "matches": ms})
        return {"days": days}


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 80
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print("stub server on 127.0.0.1:%d" % port, flush=True)
    server.serve_forever()
