// Manual check of the BACnet/IP server (not part of the build): a BACnet client on loopback.
// Who-Is to the device, then ReadProperty of an object's name, present value and units, and of an
// object that does not exist (expects a BACnet error).
// Needs the npm package @bacnet-js/client:  npm install --prefix /tmp/bacnet-client @bacnet-js/client
// Run:  NODE_PATH=/tmp/bacnet-client/node_modules node stubs/bacnet-read.js [address:port] [type] [instance]
//       (defaults: 127.0.0.1:47810, analog-input (0), 0 = "Input voltage line 1"). This client drops
//       every unconfirmed message (so the I-Am) from 127.0.0.1:47808, taking it for its own: on one
//       machine set bacnet_port to another port, e.g. 47810.
const Bacnet = require('@bacnet-js/client').default;
const device = { address: process.argv[2] || '127.0.0.1:47810' };
const type = Number(process.argv[3] || 0), instance = Number(process.argv[4] || 0);
const client = new Bacnet({ port: 47809, interface: '127.0.0.1', apduTimeout: 3000 });

const read = (t, i, prop) => client.readProperty(device, { type: t, instance: i }, prop)
	.then(r => r.values.map(v => v.value).join(','));

client.on('iAm', async (msg) => {
	console.log('I-Am from device', msg.payload.deviceId, 'at', msg.header.sender.address);
	try {
		console.log('device name:', await read(8, msg.payload.deviceId, 77));
		console.log('object name:', await read(type, instance, 77));
		console.log('present value:', await read(type, instance, 85));
		console.log('units:', await read(type, instance, 117));
		await read(type, 4000000, 85).then(v => console.log('unknown object answered:', v),
			e => console.log('unknown object:', e.message));
	} catch (e) {
		console.log('error:', e.message);
	}
	client.close();
});
client.whoIs(device);
setTimeout(() => { console.log('no I-Am'); client.close(); process.exit(1); }, 5000).unref();
