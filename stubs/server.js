// Stand-in of the RoadAir realtime server, for the tests and the start command: one process on
// 127.0.0.1 that serves WebSocket /v1/realtime and HTTP POST /v1/territory/check and
// /v1/auth/refresh on one port, answering from what it receives. It prints "listening PORT".
// Options: --port N (0 picks a free one), --tot SECONDS (push-to-talk limit), --region
// MINLAT,MINLON,MAXLAT,MAXLON (where the territory check passes), --token T (a refresh token
// counted as issued; may repeat).
const http = require('http');
const crypto = require('crypto');
const { WebSocketServer } = require('ws');

const options = { port: '0', tot: '10', region: '41,19,82,180', token: [] };
for (let i = 2; i < process.argv.length; i += 2) {
  const key = process.argv[i].slice(2), value = process.argv[i + 1];
  if (Array.isArray(options[key])) options[key].push(value); else options[key] = value;
}
const region = options.region.split(',').map(Number);
const issued = new Set(options.token);
const clients = new Map(); // socket -> user id
const calls = new Map(); // call id -> {nonce, caller, callee}
let nextUser = 1, speaker = null;

function send(socket, type, data) { socket.send(JSON.stringify({ type, data })); }
function others(socket, message, binary) {
  for (const other of clients.keys()) if (other !== socket) other.send(message, { binary });
}
function socketOf(user) { for (const [socket, id] of clients) if (id === user) return socket; }
function body(request) {
  return new Promise(resolve => {
    let text = '';
    request.on('data', chunk => text += chunk);
    request.on('end', () => { try { resolve(JSON.parse(text)); } catch (e) { resolve({}); } });
  });
}

const server = http.createServer(async (request, response) => {
  if (request.method !== 'POST') { response.writeHead(404).end(); return; }
  const data = await body(request);
  if (request.url === '/v1/territory/check') {
    const inside = data.lat >= region[0] && data.lon >= region[1] && data.lat <= region[2] && data.lon <= region[3];
    if (!inside) { response.writeHead(403).end(); return; }
    response.writeHead(200, { 'Set-Cookie': 'territory=ok; Path=/' }).end('{}');
  } else if (request.url === '/v1/auth/refresh') {
    if (!issued.delete(data.refresh_token)) { response.writeHead(401).end(); return; }
    const token = crypto.randomBytes(16).toString('hex');
    issued.add(token);
    response.writeHead(200, { 'Content-Type': 'application/json', 'Set-Cookie': 'session=' + token.slice(0, 8) + '; Path=/' })
      .end(JSON.stringify({ refresh_token: token }));
  } else response.writeHead(404).end();
});

const realtime = new WebSocketServer({ server, path: '/v1/realtime' });
realtime.on('connection', socket => {
  const user = 'u' + nextUser++;
  clients.set(socket, user);
  send(socket, 'session.ready', { user: { id: user } });
  socket.on('message', (message, binary) => {
    if (binary) { others(socket, message, true); return; }
    let event;
    try { event = JSON.parse(message); } catch (e) { return; }
    const data = event.data || {};
    if (event.type === 'ping') send(socket, 'pong');
    if (event.type === 'radio.range') send(socket, 'radio.range', data);
    if (event.type === 'location.update') others(socket, JSON.stringify(event), false);
    if (event.type === 'ptt.request') {
      if (speaker && speaker !== user) { send(socket, 'ptt.denied', { user_id: user }); return; }
      speaker = user;
      for (const other of clients.keys()) send(other, 'ptt.granted', { user_id: user, tot_seconds: Number(options.tot) });
    }
    if (event.type === 'ptt.release' && speaker === user) {
      speaker = null;
      for (const other of clients.keys()) send(other, 'ptt.released', { user_id: user });
    }
    if (event.type === 'help.call') helpCall(socket, user, data);
  });
  socket.on('close', () => {
    clients.delete(socket);
    if (speaker === user) { speaker = null; others(socket, JSON.stringify({ type: 'ptt.released', data: { user_id: user } }), false); }
  });
});

// start {id, user_id}: the callee rings, the caller waits; accept {id}: both active; end {id}: both ended.
function helpCall(socket, user, data) {
  const call = calls.get(data.id);
  if (data.action === 'start') {
    const callee = socketOf(data.user_id);
    if (!callee || calls.has(data.id)) { send(socket, 'help.call.error', { id: data.id }); return; }
    const entry = { nonce: crypto.randomBytes(8).toString('hex'), caller: socket, callee };
    calls.set(data.id, entry);
    send(callee, 'help.call.ringing', { id: data.id, nonce: entry.nonce, nickname: user });
    send(socket, 'help.call.waiting', { id: data.id, nonce: entry.nonce });
  } else if (data.action === 'accept' && call && call.callee === socket) {
    for (const peer of [call.caller, call.callee]) send(peer, 'help.call.active', { id: data.id, nonce: call.nonce });
  } else if (data.action === 'end' && call && (call.caller === socket || call.callee === socket)) {
    calls.delete(data.id);
    for (const peer of [call.caller, call.callee]) send(peer, 'help.call.ended', { id: data.id, nonce: call.nonce });
  }
}

server.listen(Number(options.port), '127.0.0.1', () => console.log('listening ' + server.address().port));
