#!/usr/bin/env python3
"""Stand-in for the Infanette app server (the cloud service behind web.HttpClient) and its SMS
gateway. Python 3 standard library only; listens on loopback.

    python3 stubs/server.py [--port 8080]

Each app method is `POST /<Method>` with form fields; the reply is a JSON object that always
holds `ret`, `err_code` and `msg`. State (accounts, SMS codes, photos, bindings, readings,
orders) lives in memory for the life of the process. Seed data: devices.json, products.json,
music.json beside this file.

Stand-in-only requests (for tests and tries, not used by the app):
    GET  /_stub/sms_code?phone=P   -> {"code": N} (the last SMS code sent to P; also printed)
    POST /_stub/device_upload      device_code, breath, heart, weight, temperature
                                   (what a radar device uploads: its latest readings)
    POST /_stub/mark_paid          order_id (the payment provider's confirmation: marks the order
                                   paid and extends the member's service by the product's time)
    POST /_stub/expire             phone (time passing: the member's service ended yesterday)
Photos are served at GET /Upload/member_photos/<member_id>/<name>.
"""

import argparse
import base64
import datetime
import json
import os
import random
import secrets
import sys
import threading
import time
import urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
DATE_FMT = "%Y-%m-%d %H:%M:%S"
TRIAL_DAYS = 7
ONLINE_SECONDS = 60

# err_code values (the app shows them through ErrorMessageUtil)
E_PARAMS = 1            # missing or malformed fields
E_LOGIN = 2             # wrong phone or password
E_NOT_REGISTERED = 3    # phone has no account
E_CODE = 4              # SMS code wrong or none sent
E_SESSION = 5           # unknown member or no session
E_OTHER_DEVICE = 6      # member logged in on another device (older client key)
E_DEVICE = 7            # unknown device
E_DEVICE_TAKEN = 8      # device bound to another member
E_NOT_BOUND = 9         # member has no device
E_TRIAL_USED = 10       # trial already granted
E_PRODUCT = 11          # unknown product
E_ORDER = 12            # unknown order
E_UNPAID = 13           # order not paid
E_PHOTO = 14            # unknown photo
E_REGISTERED = 25       # phone already registered

MESSAGES = {
    E_PARAMS: "参数错误", E_LOGIN: "用户名或密码错误", E_NOT_REGISTERED: "该手机号码未注册",
    E_CODE: "验证码错误", E_SESSION: "登录已失效", E_OTHER_DEVICE: "账号已在其他设备登录",
    E_DEVICE: "设备不存在", E_DEVICE_TAKEN: "设备已被其他账号绑定", E_NOT_BOUND: "未绑定设备",
    E_TRIAL_USED: "已领取过试用", E_PRODUCT: "套餐不存在", E_ORDER: "订单不存在",
    E_UNPAID: "订单未支付", E_PHOTO: "照片不存在", E_REGISTERED: "该手机号码已注册",
}


class Fail(Exception):
    def __init__(self, code):
        Exception.__init__(self, MESSAGES[code])
        self.code = code


def load_seed(name):
    with open(os.path.join(HERE, name), encoding="utf-8") as f:
        return json.load(f)


class State:
    def __init__(self):
        self.lock = threading.RLock()
        self.devices = load_seed("devices.json")
        self.products = {p["product_id"]: p for p in load_seed("products.json")}
        self.music = load_seed("music.json")
        self.members = {}        # member id -> member dict
        self.by_phone = {}       # phone -> member id
        self.sms = {}            # phone -> last code sent
        self.photos = {}         # photo id -> {id, member_id, name, data, avatar}
        self.readings = {}       # device_code -> latest upload
        self.bindings = {}       # device_code -> member id
        self.orders = {}         # order id -> order dict
        self.next_member = 1001
        self.next_photo = 1
        self.next_order = 1


STATE = State()


def now():
    return datetime.datetime.now()


def text(fields, name, required=True):
    value = fields.get(name)
    if value is None or (required and str(value).strip() == ""):
        if required:
            raise Fail(E_PARAMS)
        return ""
    return str(value)


def number(fields, name):
    try:
        return int(str(fields.get(name)).strip())
    except (TypeError, ValueError):
        raise Fail(E_PARAMS)


def data_json(form, key="dataJson"):
    try:
        value = json.loads(form.get(key, ""))
    except ValueError:
        raise Fail(E_PARAMS)
    if not isinstance(value, dict):
        raise Fail(E_PARAMS)
    return value


def session(member_id, client_key):
    """The member a call is made for; 6 when the key is an older one of this member."""
    try:
        member = STATE.members.get(int(member_id))
    except (TypeError, ValueError):
        member = None
    if member is None or not member["keys"]:
        raise Fail(E_SESSION)
    if client_key != member["keys"][-1]:
        raise Fail(E_OTHER_DEVICE if client_key in member["keys"] else E_SESSION)
    return member


def session_form(form):
    return session(form.get("memberId"), form.get("clientKey"))


def session_json(dj):
    return session(dj.get("member_id"), dj.get("client_key"))


def send_sms(phone):
    code = random.randint(100000, 999999)  # no leading zero: the app sends it as an int
    STATE.sms[phone] = code
    print("SMS to %s: verification code %d" % (phone, code), flush=True)


def check_code(phone, code):
    try:
        ok = phone in STATE.sms and STATE.sms[phone] == int(str(code).strip())
    except (TypeError, ValueError):
        ok = False
    if not ok:
        raise Fail(E_CODE)


def valid_phone(phone):
    if not (len(phone) == 11 and phone.isdigit() and phone.startswith("1")):
        raise Fail(E_PARAMS)


def bound_device(member):
    for device in STATE.devices:
        if STATE.bindings.get(device["device_code"]) == member["id"]:
            return device
    return None


def profile(member):
    family = member["family"]
    device = bound_device(member)
    return {
        "name": family["name"], "avatar": family["avatar"], "gender": family["gender"],
        "birthday": family["birthday"], "family_id": family["family_id"],
        "member_id": member["id"], "expiration_date": member["expiration_date"],
        "mac": device["radar_wifi_mac"] if device else "",
    }


def extend_service(member, days):
    current = now()
    if member["expiration_date"]:
        current = max(current, datetime.datetime.strptime(member["expiration_date"], DATE_FMT))
    member["expiration_date"] = (current + datetime.timedelta(days=days)).strftime(DATE_FMT)


def photo_url(base, photo):
    return "%sUpload/member_photos/%d/%s" % (base, photo["member_id"], photo["name"])


# ---- the app's methods: each takes (form, base) and returns the reply fields beyond ret/err_code

def m_get_sms_register(form, base):
    phone = text(form, "phoneNumber")
    valid_phone(phone)
    if phone in STATE.by_phone:
        raise Fail(E_REGISTERED)
    send_sms(phone)
    return {"msg": "验证码已发送"}


def m_check_sms_register(form, base):
    phone = text(form, "phoneNumber")
    if phone in STATE.by_phone:
        raise Fail(E_REGISTERED)
    check_code(phone, form.get("verifyCode"))
    return {}


def m_register(form, base):
    dj = data_json(form)
    phone = text(dj, "phone")
    password = text(dj, "password")
    valid_phone(phone)
    if phone in STATE.by_phone:
        raise Fail(E_REGISTERED)
    check_code(phone, dj.get("verify_code"))
    del STATE.sms[phone]
    member_id = STATE.next_member
    STATE.next_member += 1
    STATE.members[member_id] = {
        "id": member_id, "phone": phone, "password": password, "keys": [],
        "expiration_date": "", "trial_used": False,
        "family": {"family_id": member_id, "name": "", "avatar": "", "gender": -1, "birthday": ""},
    }
    STATE.by_phone[phone] = member_id
    return {"msg": "注册成功", "data": {"id": member_id}}


def m_login(form, base):
    phone = text(form, "username")
    password = text(form, "password")
    member = STATE.members.get(STATE.by_phone.get(phone))
    if member is None or member["password"] != password:
        raise Fail(E_LOGIN)
    key = secrets.token_hex(16)
    member["keys"].append(key)
    info = profile(member)
    del info["mac"]
    return {"msg": "登录成功", "data": {"id": member["id"], "clientKey": key, "info": info}}


def m_get_sms_forgot(form, base):
    phone = text(form, "phoneNumber")
    if phone not in STATE.by_phone:
        raise Fail(E_NOT_REGISTERED)
    send_sms(phone)
    return {"msg": "验证码已发送"}


def m_check_sms_forgot(form, base):
    phone = text(form, "phoneNumber")
    if phone not in STATE.by_phone:
        raise Fail(E_NOT_REGISTERED)
    check_code(phone, form.get("verifyCode"))
    return {}


def m_change_password_forgot(form, base):
    phone = text(form, "phoneNumber")
    password = text(form, "newPassword")
    if phone not in STATE.by_phone:
        raise Fail(E_NOT_REGISTERED)
    check_code(phone, form.get("verifyCode"))
    del STATE.sms[phone]
    STATE.members[STATE.by_phone[phone]]["password"] = password
    return {"msg": "密码已修改"}


def m_upload_photo(form, base):
    member = session_form(form)
    try:
        data = base64.b64decode(text(form, "photoStream"))
    except ValueError:
        raise Fail(E_PARAMS)
    if not data:
        raise Fail(E_PARAMS)
    photo_id = STATE.next_photo
    STATE.next_photo += 1
    name = "%d_%s_%d.jpg" % (member["id"], now().strftime("%Y%m%d%H%M%S"), photo_id)
    photo = {"id": photo_id, "member_id": member["id"], "name": name, "data": data, "avatar": False}
    STATE.photos[photo_id] = photo
    return {"msg": "上传成功", "data": {"id": photo_id, "name": name, "url": photo_url(base, photo)}}


def m_set_family(form, base):
    member = session_form(form)
    try:
        info = json.loads(text(form, "infoJson"))
        name = str(info["name"]).strip()
        gender = int(info["gender"])
        birthday = str(info["birthday"])
        datetime.datetime.strptime(birthday, "%Y-%m-%d")
    except (ValueError, KeyError, TypeError):
        raise Fail(E_PARAMS)
    if not name or gender not in (0, 1):
        raise Fail(E_PARAMS)
    family = member["family"]
    avatar = info.get("avatar")
    if avatar and avatar != "null" and avatar != family["avatar"]:
        avatar = str(avatar).split("/")[-1]
        photo = next((p for p in STATE.photos.values()
                      if p["member_id"] == member["id"] and p["name"] == avatar), None)
        if photo is None:
            raise Fail(E_PHOTO)
        photo["avatar"] = True
        family["avatar"] = avatar
    family.update(name=name, gender=gender, birthday=birthday)
    return {"msg": "保存成功", "data": {"name": name, "avatar": family["avatar"], "gender": gender,
                                       "birthday": birthday}}


def m_get_latest_news(form, base):
    member = session_form(form)
    device = bound_device(member)
    if device is None:
        return {"data": {}}
    reading = STATE.readings.get(device["device_code"])
    birthday = member["family"]["birthday"]
    days = (now().date() - datetime.datetime.strptime(birthday, "%Y-%m-%d").date()).days \
        if birthday else 0
    return {"data": {
        "did": device["device_code"], "days": days,
        "rate_resp": reading["breath"] if reading else 0,
        "rate_heart": reading["heart"] if reading else 0,
        "weight": reading["weight"] if reading else 0.0,
        "env_temperature": reading["temperature"] if reading else 0.0,
        "on_line": bool(reading) and time.time() - reading["time"] <= ONLINE_SECONDS,
    }}


def m_get_member_info(form, base):
    member = session_json(data_json(form))
    return {"info": profile(member)}


def m_get_music_list(form, base):
    session_json(data_json(form))
    return {"data": STATE.music}


def m_get_binding_parameter(form, base):
    code = text(form, "deviceCode")
    device = next((d for d in STATE.devices if d["device_code"] == code), None) \
        or next((d for d in STATE.devices if d["device_code"] in code), None)
    if device is None:
        raise Fail(E_DEVICE)
    return {"data": dict(device)}


def m_device_binding(form, base):
    dj = data_json(form)
    member = session_json(dj)
    mac = text(dj, "mac").upper()
    device = next((d for d in STATE.devices if d["radar_wifi_mac"].upper() == mac), None)
    if device is None:
        raise Fail(E_DEVICE)
    owner = STATE.bindings.get(device["device_code"])
    if owner is not None and owner != member["id"]:
        raise Fail(E_DEVICE_TAKEN)
    old = bound_device(member)
    if old is not None:
        del STATE.bindings[old["device_code"]]
    STATE.bindings[device["device_code"]] = member["id"]
    return {"msg": "绑定成功"}


def m_device_unbind(form, base):
    member = session_json(data_json(form))
    device = bound_device(member)
    if device is None:
        raise Fail(E_NOT_BOUND)
    del STATE.bindings[device["device_code"]]
    return {"msg": "解绑成功"}


def m_get_photo_list(form, base):
    member = session_json(data_json(form))
    photos = sorted((p for p in STATE.photos.values()
                     if p["member_id"] == member["id"] and not p["avatar"]), key=lambda p: p["id"])
    return {"data": [{"id": p["id"], "name": p["name"], "member_id": p["member_id"],
                      "url": photo_url(base, p)} for p in photos]}


def m_delete_photo(form, base):
    dj = data_json(form)
    member = session_json(dj)
    ids = dj.get("list")
    if not isinstance(ids, list) or not ids:
        raise Fail(E_PARAMS)
    try:
        ids = [int(str(i)) for i in ids]
    except ValueError:
        raise Fail(E_PARAMS)
    for photo_id in ids:
        photo = STATE.photos.get(photo_id)
        if photo is None or photo["member_id"] != member["id"]:
            raise Fail(E_PHOTO)
    for photo_id in ids:
        del STATE.photos[photo_id]
    return {"msg": "删除成功"}


def m_add_trial(form, base):
    member = session_json(data_json(form))
    if member["trial_used"]:
        raise Fail(E_TRIAL_USED)
    member["trial_used"] = True
    extend_service(member, TRIAL_DAYS)
    return {"msg": "试用已开通", "data": {"expiration_date": member["expiration_date"]}}


def m_submit_sale_order(form, base):
    dj = data_json(form)
    member = session_json(dj)
    product = STATE.products.get(str(dj.get("product_id")))
    if product is None:
        raise Fail(E_PRODUCT)
    quantity = number(dj, "quantity")
    if quantity < 1:
        raise Fail(E_PARAMS)
    order_id = "%s%04d" % (now().strftime("%Y%m%d%H%M%S"), STATE.next_order)
    STATE.next_order += 1
    price = round(product["price"] * quantity, 2)
    STATE.orders[order_id] = {"order_id": order_id, "member_id": member["id"],
                              "product_id": product["product_id"], "quantity": quantity,
                              "price": price, "paid": False}
    return {"msg": "订单已提交", "data": {"order_id": order_id, "price": price}}


def m_get_product_by_pay_info(form, base):
    dj = data_json(form)
    member = session_json(dj)
    order = STATE.orders.get(str(dj.get("order_id")))
    if order is None or order["member_id"] != member["id"]:
        raise Fail(E_ORDER)
    if not order["paid"]:
        raise Fail(E_UNPAID)
    product = STATE.products[order["product_id"]]
    return {"msg": "%s x%d，服务有效期至 %s" % (product["name"], order["quantity"],
                                                 member["expiration_date"]),
            "data": {"order_id": order["order_id"], "product_id": product["product_id"],
                     "expiration_date": member["expiration_date"]}}


# ---- stand-in-only requests

def s_device_upload(form, base):
    code = text(form, "device_code")
    if not any(d["device_code"] == code for d in STATE.devices):
        raise Fail(E_DEVICE)
    try:
        reading = {"breath": int(form["breath"]), "heart": int(form["heart"]),
                   "weight": float(form["weight"]), "temperature": float(form["temperature"]),
                   "time": time.time()}
    except (KeyError, ValueError):
        raise Fail(E_PARAMS)
    STATE.readings[code] = reading
    return {"msg": "ok"}


def s_mark_paid(form, base):
    order = STATE.orders.get(text(form, "order_id"))
    if order is None:
        raise Fail(E_ORDER)
    if not order["paid"]:
        order["paid"] = True
        member = STATE.members[order["member_id"]]
        extend_service(member, STATE.products[order["product_id"]]["days"] * order["quantity"])
    return {"msg": "ok", "data": {"expiration_date": STATE.members[order["member_id"]]["expiration_date"]}}


def s_expire(form, base):
    member = STATE.members.get(STATE.by_phone.get(text(form, "phone")))
    if member is None:
        raise Fail(E_NOT_REGISTERED)
    member["expiration_date"] = (now() - datetime.timedelta(days=1)).strftime(DATE_FMT)
    return {"msg": "ok", "data": {"expiration_date": member["expiration_date"]}}


METHODS = {
    "Login": m_login,
    "Register": m_register,
    "UploadPhoto": m_upload_photo,
    "SetFamily": m_set_family,
    "GetLatestNews": m_get_latest_news,
    "GetMemberInfo": m_get_member_info,
    "GetSMSVerifyCodeForForgotPWD": m_get_sms_forgot,
    "CheckSMSVerifyCodeForForgotPWD": m_check_sms_forgot,
    "ChangePasswordForForgotPWD": m_change_password_forgot,
    "GetMusicList": m_get_music_list,
    "DeviceBinding": m_device_binding,
    "DeviceUnbind": m_device_unbind,
    "DeletePhoto": m_delete_photo,
    "AddTrialService": m_add_trial,
    "GetProductByPayInfo": m_get_product_by_pay_info,
    "SubmitSaleOrder": m_submit_sale_order,
    "GetDeviceMacBindingParameter": m_get_binding_parameter,
    "GetSMSVerifyCodeForRegister": m_get_sms_register,
    "CheckSMSVerifyCodeForRegister": m_check_sms_register,
    "GetPhotoList": m_get_photo_list,
    "_stub/device_upload": s_device_upload,
    "_stub/mark_paid": s_mark_paid,
    "_stub/expire": s_expire,
}


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def base(self):
        return "http://%s/" % self.headers.get("Host", "%s:%d" % self.server.server_address[:2])

    def reply(self, status, body, content_type="application/json; charset=utf-8"):
        if isinstance(body, dict):
            body = json.dumps(body, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        url = urllib.parse.urlsplit(self.path)
        path = url.path.lstrip("/")
        with STATE.lock:
            if path == "_stub/sms_code":
                phone = urllib.parse.parse_qs(url.query).get("phone", [""])[0]
                self.reply(200, {"code": STATE.sms.get(phone)})
                return
            parts = path.split("/")
            if len(parts) == 4 and parts[:2] == ["Upload", "member_photos"]:
                photo = next((p for p in STATE.photos.values()
                              if str(p["member_id"]) == parts[2] and p["name"] == parts[3]), None)
                if photo is not None:
                    self.reply(200, photo["data"], "image/jpeg")
                    return
        self.reply(404, {"ret": 1, "err_code": 404, "msg": "not found"})

    def do_POST(self):
        method = urllib.parse.urlsplit(self.path).path.lstrip("/")
        length = int(self.headers.get("Content-Length", 0))
        raw = self.rfile.read(length).decode("utf-8")
        form = {k: v[-1] for k, v in urllib.parse.parse_qs(raw, keep_blank_values=True).items()}
        handler = METHODS.get(method)
        if handler is None:
            self.reply(404, {"ret": 1, "err_code": 404, "msg": "unknown method " + method})
            return
        with STATE.lock:
            try:
                result = {"ret": 0, "err_code": 0, "msg": "成功"}
                result.update(handler(form, self.base()))
            except Fail as e:
                result = {"ret": 1, "err_code": e.code, "msg": str(e)}
        print("%s -> ret %d err_code %d" % (method, result["ret"], result["err_code"]), flush=True)
        self.reply(200, result)

    def log_message(self, fmt, *args):
        pass


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=8080)
    args = parser.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print("Infanette server stand-in on http://127.0.0.1:%d/" % server.server_address[1], flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    sys.exit(main())
