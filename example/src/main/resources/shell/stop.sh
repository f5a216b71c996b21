#!/bin/sh
pkill -f example.jar
