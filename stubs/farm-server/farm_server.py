#!/usr/bin/env python3
"""Stand-in for the farm server that the app asks over UDP (communication/Communicator).

One datagram per request on port 51110: a command byte, a sequence byte, then UTF-8 text. The
reply echoes both bytes, then UTF-8 text. The farm's data is loaded from farm.json at start;
changes live in memory for the run. Usage: farm_server.py FARM_JSON ADDRESS
"""
import datetime
import json
import re
import socket
import sys

GET_NUMBER, GET_TRANSPONDER, FIND_TRANSPONDER, UPDATE_TRANSPONDER, UPDATE_PIG, ADD_PIG, \
    GET_GROUPS, GET_PENS, GET_STRATEGIES, UPDATE_PIGBOX = range(1, 11)

PIG_FIELDS = ("Number", "Transponder", "BoxNumber")
DATE_FIELDS = ("InseminationDate", "FarrowingDate", "WeaningDate")
FEED_FIELDS = ("FeedRemaining", "FeedRemainingAllocated", "FeedRemainingYesterday",
               "FeedRemainingYesterdayAllocated")


class Farm:
    def __init__(self, data):
        self.groups = {g["Id"]: g for g in data["groups"]}
        self.plans = {p["Id"]: p for p in data["feedingPlans"]}
        self.pens = {p["Id"]: p for p in data["pens"]}
        self.pigs = {p["Id"]: dict(p) for p in data["pigs"]}

    def pig_json(self, pig):
        if pig is None:
            return ""
        result = {key: pig[key] for key in ("Id",) + PIG_FIELDS + FEED_FIELDS + DATE_FIELDS + ("Unit",)}
        result["Group"] = self.groups.get(pig["GroupId"])
        result["FeedingPlan"] = self.plans.get(pig["FeedingPlanId"])
        result["Pen"] = self.pens.get(pig["PenId"])
        days = 0
        if pig["InseminationDate"]:
            days = (datetime.date.today() - datetime.date.fromisoformat(pig["InseminationDate"])).days
        result["DaysPregnant"] = days
        return json.dumps(result)

    def by_tag(self, tag):
        return next((p for p in self.pigs.values() if tag and p["Transponder"] == tag), None)

    def find(self, text):
        numbers, group, plan, pen = text.rsplit(":", 3)
        wanted = {int(n) for n in re.split(r"[,\s]+", numbers) if n}
        tags = [p["Transponder"] for p in self.pigs.values()
                if (not wanted or p["Number"] in wanted)
                and int(group) in (0, p["GroupId"])
                and int(plan) in (0, p["FeedingPlanId"])
                and int(pen) in (0, p["PenId"])
                and p["Transponder"]]
        return ":".join(tags)

    def update_transponder(self, text):
        pig_id, tag = text.split(":", 1)
        pig = self.pigs.get(int(pig_id))
        owner = self.by_tag(tag)
        if pig is None or (owner is not None and owner is not pig):
            return False
        pig["Transponder"] = tag
        return True

    def store_pig(self, pig, sent):
        """Copies a pig as Gson writes PigInformation into the stored one; absent fields are null."""
        for key in PIG_FIELDS:
            pig[key] = sent.get(key, "" if key != "Number" else 0)
        pig["GroupId"] = (sent.get("Group") or {}).get("Id")
        pig["FeedingPlanId"] = sent["FeedingPlan"]["Id"]
        pig["PenId"] = sent["Pen"]["Id"]
        for key in DATE_FIELDS:
            pig[key] = gson_date(sent.get(key))

    def update_pig(self, text):
        sent = json.loads(text)
        pig = self.pigs.get(sent.get("Id", 0))
        if pig is None:
            return False
        self.store_pig(pig, sent)
        return True

    def add_pig(self, text):
        sent = json.loads(text)
        tag = sent.get("Transponder", "")
        if not tag or self.by_tag(tag) is not None:
            return False
        pig = {"Id": max(self.pigs, default=0) + 1, "Unit": "kg"}
        pig.update({key: 0 for key in FEED_FIELDS})
        self.store_pig(pig, sent)
        self.pigs[pig["Id"]] = pig
        return True

    def update_pig_box(self, text):
        parts = text.split(":")
        pig, pen, plan = self.pigs.get(int(parts[0])), int(parts[1]), int(parts[-1])
        if pig is None or pen not in self.pens or (plan != 0 and plan not in self.plans):
            return False
        pig["PenId"] = pen
        pig["BoxNumber"] = ":".join(parts[2:-1])
        if plan != 0:
            pig["FeedingPlanId"] = plan
        return True

    def answer(self, command, text):
        if command == GET_NUMBER:
            return self.pig_json(next((p for p in self.pigs.values() if str(p["Number"]) == text), None))
        if command == GET_TRANSPONDER:
            return self.pig_json(self.by_tag(text))
        if command == FIND_TRANSPONDER:
            return self.find(text)
        if command == GET_GROUPS:
            return json.dumps(list(self.groups.values()))
        if command == GET_PENS:
            return json.dumps(list(self.pens.values()))
        if command == GET_STRATEGIES:
            return json.dumps(list(self.plans.values()))
        updates = {UPDATE_TRANSPONDER: self.update_transponder, UPDATE_PIG: self.update_pig,
                   ADD_PIG: self.add_pig, UPDATE_PIGBOX: self.update_pig_box}
        return "true" if updates[command](text) else "false"


def gson_date(value):
    """Reads a date as Gson writes java.util.Date by default, e.g. "Oct 1, 2026, 12:00:00 AM"."""
    if not value:
        return ""
    value = re.sub(r"[\u00a0\u202f]", " ", value)
    date = re.match(r"([A-Z][a-z]{2}) (\d{1,2}), (\d{4})", value)
    return datetime.datetime.strptime(" ".join(date.groups()), "%b %d %Y").date().isoformat()


def serve(farm, address):
    sock = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    sock.bind((address, 51110))
    while True:
        data, sender = sock.recvfrom(4096)
        if len(data) < 2:
            continue
        try:
            reply = farm.answer(data[0], data[2:].decode("utf-8"))
        except (ValueError, KeyError, TypeError, AttributeError) as error:
            print("bad request", data[:2], error, flush=True)
            reply = "false" if data[0] in (UPDATE_TRANSPONDER, UPDATE_PIG, ADD_PIG, UPDATE_PIGBOX) else ""
        sock.sendto(data[:2] + reply.encode("utf-8"), sender)


if __name__ == "__main__":
    with open(sys.argv[1], encoding="utf-8") as source:
        farm_data = json.load(source)
    serve(Farm(farm_data), sys.argv[2])
