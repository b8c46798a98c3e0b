package com.ralrevex;

class AddBhajanActivity$1 {}
