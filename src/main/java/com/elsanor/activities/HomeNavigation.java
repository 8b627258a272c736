package com.elsanor.activities;

public interface HomeNavigation extends llc.ufwa.a.a.c {
    void navigateHome();
}
