#!/usr/bin/env python3
"""Stand-in for the host daemon that commands SCP controllers; it is not the real daemon.

It listens for simulated controllers and, on each connection (several at once for a fleet),
replays the SRV_TO_CTRL frames of a capture file in order, reading one reply after each and
printing it in hex with the peer. Then it keeps the connection open until the peer closes it,
printing whatever else arrives. With --tls it takes the TLS client side and verifies nothing.

Capture text form: one frame a line, the direction (CTRL_TO_SRV or SRV_TO_CTRL) then the whole
frame in hex: a 2-byte little-endian length N, then N bytes of message. Blank lines and lines
starting with '#' are skipped.

    python3 stubs/scp_daemon.py [--port 3001] [--tls] [--capture stubs/conversation.txt]
"""
import argparse
import os
import socket
import ssl
import struct
import threading


def load_frames(path):
    frames = []
    with open(path) as f:
        for line in f:
            line = line.strip()
            if not line or line.startswith('#'):
                continue
            direction, _, hex_bytes = line.partition(' ')
            if direction == 'SRV_TO_CTRL':
                frames.append(bytes.fromhex(hex_bytes))
    return frames


def read_frame(conn):
    """One whole frame (length included), or None when the peer has closed the connection."""
    head = read_exactly(conn, 2)
    if head is None:
        return None
    body = read_exactly(conn, struct.unpack('<H', head)[0])
    return None if body is None else head + body


def read_exactly(conn, n):
    data = b''
    while len(data) < n:
        chunk = conn.recv(n - len(data))
        if not chunk:
            return None
        data += chunk
    return data


def serve(conn, peer, frames, tls_context):
    try:
        if tls_context:
            conn = tls_context.wrap_socket(conn, server_side=False)
        print(f'{peer} connected', flush=True)
        for frame in frames:
            conn.sendall(frame)
            print(f'{peer} sent    {frame.hex(" ").upper()}', flush=True)
            reply = read_frame(conn)
            if reply is None:
                break
            print(f'{peer} reply   {reply.hex(" ").upper()}', flush=True)
        while (reply := read_frame(conn)) is not None:
            print(f'{peer} reply   {reply.hex(" ").upper()}', flush=True)
    except (OSError, ssl.SSLError) as e:
        print(f'{peer} error: {e}', flush=True)
    finally:
        conn.close()
        print(f'{peer} closed', flush=True)


def main():
    parser = argparse.ArgumentParser(description='Stand-in SCP host daemon.')
    parser.add_argument('--port', type=int, default=3001)
    parser.add_argument('--tls', action='store_true')
    parser.add_argument('--capture', default=os.path.join(os.path.dirname(__file__), 'conversation.txt'))
    args = parser.parse_args()

    frames = load_frames(args.capture)
    tls_context = None
    if args.tls:
        tls_context = ssl.SSLContext(ssl.PROTOCOL_TLS_CLIENT)
        tls_context.check_hostname = False
        tls_context.verify_mode = ssl.CERT_NONE
    server = socket.create_server(('localhost', args.port))
    print(f'stand-in daemon on port {args.port} tls={args.tls}, {len(frames)} frames to replay', flush=True)
    while True:
        conn, addr = server.accept()
        threading.Thread(target=serve, args=(conn, f'{addr[0]}:{addr[1]}', frames, tls_context),
                         daemon=True).start()


if __name__ == '__main__':
    main()
