#!/usr/bin/python3
# BMS slave stand-in: a plain device stand-in, not part of the project. A Modbus/TCP slave
# (Debian's python3-pymodbus) holding ten holding registers from address 0, the block the card's
# slave BMS poller (nsio.BMS, slave_bms_enable, slave_modbus_ip) reads with function 3 and then
# serves on its own Modbus server from register 40000.
#   slave.py [--address 0.0.0.0] [--port 502] [value0 ... value9]
import argparse
from pymodbus.datastore import ModbusSequentialDataBlock, ModbusSlaveContext, ModbusServerContext
from pymodbus.server import StartTcpServer

a = argparse.ArgumentParser()
a.add_argument("--address", default="0.0.0.0")
a.add_argument("--port", type=int, default=502)
a.add_argument("values", type=int, nargs="*", default=[1001, 1002, 1003, 1004, 1005, 1006, 1007, 1008, 1009, 1010])
args = a.parse_args()
values = (args.values + [0] * 10)[:10]
# pymodbus addresses a block from 1: a block starting at 1 answers address 0 with values[0]
store = ModbusSlaveContext(hr=ModbusSequentialDataBlock(1, values), zero_mode=False)
StartTcpServer(context=ModbusServerContext(slaves=store, single=True), address=(args.address, args.port))
