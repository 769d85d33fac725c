/*
 * Declares 24 no-argument accessors, among them an AtomicReference, a kotlin Function5, an
 * EndpointRepository, a boolean and, through x(), a cl; implementers decide which instances they
 * return.
 */
package com.chartboost.sdk.impl;

import com.chartboost.sdk.internal.Networking.EndpointRepository;

import java.util.concurrent.atomic.AtomicReference;

import kotlin.jvm.functions.Function5;

public interface q1 {

    a7 q();

    ab w();

    AtomicReference b();

    b7 g();

    cg p();

    df t();

    di v();

    cl x();

    e3 e();

    eh i();

    f3 h();

    k6 k();

    Function5 j();

    lg o();

    p8 r();

    rd d();

    rk m();

    u2 l();

    v3 n();

    x7 c();

    yh u();

    EndpointRepository s();

    ff a();

    boolean f();
}
