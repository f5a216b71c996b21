#!/bin/sh
java -jar example.jar
